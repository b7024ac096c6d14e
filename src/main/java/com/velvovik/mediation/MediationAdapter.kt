/*
 * Base class of a network adapter: subclasses override the version, verification, settings and ad
 * factory hooks, and the base drives initialization. initialize queues listeners and starts the
 * work once; prepareSettings and verifyError run on the CASHandler thread, then initMain runs on
 * the main thread and has to end in onInitialized, which sets the final state and notifies every
 * queued listener. validateBeforeInit probes the version and network class and marks the adapter
 * excluded when that throws. The ad factories throw or return null unless overridden.
 */
package com.velvovik.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.mediation.NetworkPriority
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.internal.services.ContextService
import com.velvovik.internal.services.SdkState
import com.velvovik.sdk.base.CASHandler
import kotlin.reflect.KClass

/**
 * One network. State: 0 initialized, 1 not initialized, 2 initializing, 4 failed, 5 excluded
 * (SDK missing from the build).
 */
abstract class MediationAdapter(val net: String) {
    @Volatile
    var state = 1
        private set
    var errorMessage: String? = null
        private set

    /** The network's priority entry of the settings, handed over by the registry. */
    var info: MediationInfo? = null
    var appID = ""
    var userID = ""
    private val initListeners = ArrayList<MediationInitListener>()

    open val adapterVersion: String get() = ""
    open val requiredVersion: String get() = ""
    /** The SDK version; reading it fails when the SDK is missing. */
    open val versionAndVerify: String get() = ""
    open val verifyError: String? get() = null
    open val networkClass: KClass<*>? get() = null

    @get:JvmName("isInitializedValue")
    val isInitialized: Boolean get() = state == 0

    fun isInitialized(): Boolean = state == 0

    val settings: AdsSettings get() = CAS.settings
    val privacySettings get() = PrivacySettings
    val contextService: ContextService get() = SdkState.contextService()

    open fun getIntegrationError(context: Context): String? = null

    fun validateBeforeInit() {
        try {
            versionAndVerify
            networkClass
        } catch (e: Throwable) {
            errorMessage = "SDK not found: $e"
            state = 5
        }
    }

    fun initialize(listener: MediationInitListener) {
        synchronized(initListeners) {
            // States 0, 4 and 5 are final, so the listener is answered at once instead of being
            // queued.
            if (state > 2 || state == 0) {
                listener.onMediationInitialized(this)
                return
            }
            initListeners += listener
            // Callers arriving during state 2 only wait in the list; only the first caller posts
            // the work.
            if (state == 2) return
            state = 2
        }
        CASHandler.post {
            try {
                // Without an info from the registry, a NetworkPriority made from the network name
                // is passed instead.
                prepareSettings(info ?: NetworkPriority(net, net, 0))
                val error = verifyError
                // A verify error ends initialization as failed, and initMain is not called.
                if (error != null) onInitialized(error)
                else CASHandler.main {
                    try {
                        initMain()
                    } catch (e: Throwable) {
                        onInitialized(e.toString())
                    }
                }
            } catch (e: Throwable) {
                onInitialized(e.toString())
            }
        }
    }

    open fun prepareSettings(info: MediationInfo) {}

    /**
     * The default finishes at once with success; an override that starts a network SDK calls
     * onInitialized when that SDK reports back.
     */
    open fun initMain() {
        onInitialized()
    }

    fun onInitialized(error: String? = null) {
        // State, error and the emptied list change under the lock initialize uses, so a listener
        // arriving afterwards sees the final state and is answered directly.
        val listeners = synchronized(initListeners) {
            errorMessage = error
            state = if (error == null) 0 else 4
            initListeners.toList().also { initListeners.clear() }
        }
        CASHandler.post {
            for (listener in listeners) listener.onMediationInitialized(this)
        }
    }

    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw UnsupportedOperationException("Banner not supported")

    open fun initInterstitial(info: MediationInfo): MediationAgent =
        throw UnsupportedOperationException("Interstitial not supported")

    open fun initRewarded(info: MediationInfo): MediationAgent =
        throw UnsupportedOperationException("Rewarded not supported")

    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? = null

    open fun initAppOpenAd(adUnitId: String, owner: CASAppOpen): AppOpenAdAdapter? = null

    open fun onDebugModeChanged(debug: Boolean) {}

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    fun warning(message: String) {
        Log.println(Log.WARN, "CAS.AI", "$net $message")
    }

    /** Privacy answers of the user: true, false, or null when not set. */
    object PrivacySettings {
        /**
         * Maps the stored codes: 1 gives true, 2 false, and 0 or any other value null.
         */
        private fun flag(value: Int): Boolean? = when (value) {
            1 -> true
            2 -> false
            else -> null
        }

        fun hasConsentGDPR(net: String): Boolean? = flag(SdkState.privacy().userConsent())
        fun isAppliesCOPPA(net: String): Boolean? = flag(SdkState.privacy().taggedAudience())
        fun isOutSaleCCPA(net: String): Boolean? = flag(SdkState.privacy().ccpaStatus)
    }
}
