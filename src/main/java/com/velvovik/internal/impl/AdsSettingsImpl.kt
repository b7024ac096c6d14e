/*
 * Holds the SDK's user-facing ad settings, using -1 as "not set" for the integer options and null
 * for the interstitial-for-rewarded flag, so getters fall back to defaults. Debug mode, consent
 * and test mode live on SdkState, and mute changes are pushed to AdapterRegistry.
 * applyRemoteSettings merges these local values with the remote ManagerSettings and the stored
 * preferences, with precedence decided field by field.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.content.ContentHelper
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ConfigStorage
import com.velvovik.internal.services.SdkState
import com.cleversolutions.ads.AdsSettings

internal class AdsSettingsImpl : AdsSettings {

    /**
     * -1 means unset, and the getter then returns 2.
     */
    private var loadingMode = -1

    override fun setLoadingMode(mode: Int) {
        loadingMode = mode
    }

    override fun getLoadingMode(): Int {
        val mode = loadingMode
        return if (mode < 0) 2 else mode
    }

    private var bannerRefreshInterval = -1

    override fun setBannerRefreshInterval(interval: Int) {
        // Non-positive input is stored as 0, so an app value never reads back as the unset
        // default; setBannerRefreshInterval(-5) makes the getter return 0, not 30.
        bannerRefreshInterval = if (interval <= 0) 0 else interval
    }

    override fun getBannerRefreshInterval(): Int {
        val interval = bannerRefreshInterval
        return if (interval < 0) 30 else interval
    }

    private var interstitialInterval = -1

    override fun setInterstitialInterval(interval: Int) {
        interstitialInterval = if (interval <= 0) 0 else interval
    }

    override fun getInterstitialInterval(): Int {
        val interval = interstitialInterval
        // Unset and an explicit zero both read as 0.
        return if (interval < 0) 0 else interval
    }

    override fun restartInterstitialInterval() {
        // Stores the current time in the shared interstitial timer, so the interval is counted
        // from this moment.
        ContentHelper.interstitialTimer.set(System.currentTimeMillis())
    }

    private var allowInterForRewarded: Boolean? = null

    override fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterForRewarded = allow
    }

    override fun getAllowInterstitialAdsWhenVideoCostAreLower(): Boolean {
        // Unset counts as allowed; only an explicit false disables it.
        return allowInterForRewarded != false
    }

    private var analyticsEnabled = false

    override fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        analyticsEnabled = enabled
    }

    override fun getAnalyticsCollectionEnabled(): Boolean {
        return analyticsEnabled
    }

    override fun setDebugMode(enabled: Boolean) {
        SdkState.isDebugMode = enabled
    }

    override fun getDebugMode() = SdkState.isDebugMode

    override fun setTestDeviceIDs(value: Set<String>) {
        // testAdMode stays null until initialization, so IDs are accepted only before then; later
        // values are logged as an error and dropped.
        if (SdkState.testAdMode == null) {
            testDeviceIDs = value
        } else {
            Log.e("CAS.AI", "Test device IDs cannot be applied after initialization MediationManager!")
        }
    }

    private var testDeviceIDs: Set<String> = HashSet()

    override fun getTestDeviceIDs(): Set<String> {
        return testDeviceIDs
    }

    private var mutedAdSounds = false

    override fun setMutedAdSounds(muted: Boolean) {
        // Only a real change is logged and pushed to the adapters.
        if (mutedAdSounds != muted) {
            mutedAdSounds = muted
            if (SdkState.isDebugMode) {
                Log.d("CAS.AI", "Mute ad changed to $muted")
            }
            AdapterRegistry.applyMutedState(muted)
        }
    }

    override fun getMutedAdSounds(): Boolean {
        return mutedAdSounds
    }

    override fun setCcpaStatus(value: Int) {
        if (SdkState.isDebugMode) {
            val option = when (value) {
                1 -> "OUT sale"
                2 -> "IN sale"
                else -> "undefined"
            }
            Log.d("CAS.AI", "CCPA User opt $option")
        }
        SdkState.consent.ccpaStatus = value
        // Persisted under privacy_ccpa as well as kept in the current consent state.
        SdkState.consent.save(value, "privacy_ccpa")
    }

    override fun getCcpaStatus() = SdkState.consent.ccpaStatus

    override fun setUserConsent(value: Int) {
        if (SdkState.isDebugMode) {
            val option = when (value) {
                1 -> "accepted"
                2 -> "denied"
                else -> "undefined"
            }
            Log.d("CAS.AI", "GDPR User consent $option")
        }
        SdkState.consent.userConsent = value
        SdkState.consent.save(value, "privacy_gdpr")
    }

    override fun getUserConsent() = SdkState.consent.userConsent

    override fun setTaggedAudience(value: Int) {
        if (SdkState.isDebugMode) {
            val option = when (value) {
                1 -> "Children"
                2 -> "NOT Children"
                else -> "Undefined"
            }
            Log.d("CAS.AI", "User data privacy set tagged for $option audience")
        }
        // Unlike the CCPA and GDPR setters, this one does not call consent.save.
        SdkState.consent.taggedAudience = value
    }

    override fun getTaggedAudience() = SdkState.consent.taggedAudience

    fun applyRemoteSettings(context: Context, data: ManagerSettings) {
        try {
            val prefs = ConfigStorage.getPrefs(context)
            val editor = prefs.edit()
            // The flag returned by migrate gates every fallback read from prefs below.
            val isNew = ConfigStorage.migrate(editor, prefs)

            // For each interval, a remote value above -1 overrides the field; otherwise a locally
            // set value is written to prefs; otherwise, when isNew, the stored value or -1 is
            // loaded. A remote 45 makes the getter return 45 without writing prefs.
            if (data.bannerInterval > -1) {
                bannerRefreshInterval = data.bannerInterval
                if (SdkState.isDebugMode) {
                    Log.d("CAS.AI", "The interval display Banner between load next Ad changed" +
                            " to ${data.bannerInterval} seconds by Remote Settings")
                }
            } else if (bannerRefreshInterval > -1) {
                editor.putInt("pref_banner_refresh", bannerRefreshInterval)
            } else if (isNew) {
                bannerRefreshInterval = prefs.getInt("pref_banner_refresh", -1)
            }

            if (data.interstitialInterval > -1) {
                interstitialInterval = data.interstitialInterval
                if (SdkState.isDebugMode) {
                    Log.d("CAS.AI", "The interval between impressions Interstitial Ad changed" +
                            " to ${data.interstitialInterval} seconds by Remote Settings")
                }
            } else if (interstitialInterval > -1) {
                editor.putInt("pref_inter_interval", interstitialInterval)
            } else if (isNew) {
                interstitialInterval = prefs.getInt("pref_inter_interval", -1)
            }

            // Loading mode has no remote value, so a local setting is persisted; otherwise the
            // stored value is read when isNew.
            if (loadingMode > -1) {
                editor.putInt("pref_load_mode", loadingMode)
            } else if (isNew) {
                loadingMode = prefs.getInt("pref_load_mode", -1)
            }

            (allowInterForRewarded?.also { editor.putBoolean("pref_allow_inter_for_rew", it) }
                ?: if (prefs.contains("pref_allow_inter_for_rew")) {
                    // A local flag is written to prefs; otherwise the stored flag is read if its
                    // key exists. Either result is assigned to the field only when isNew.
                    prefs.getBoolean("pref_allow_inter_for_rew", false)
                } else null)?.let {
                if (isNew) {
                    allowInterForRewarded = it
                }
            }

            // All puts are applied together at the end; an exception skips this and is logged, but
            // field changes made before it remain.
            editor.apply()
        } catch (e: Throwable) {
            ErrorLogger.logError(e, "Edit CAS Prefs failed: ", "CAS.AI", e)
        }
    }

}
