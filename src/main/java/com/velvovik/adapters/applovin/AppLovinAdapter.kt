/*
 * Sets up the AppLovin SDK for the mediation layer and builds banner, interstitial and rewarded
 * agents that share the resulting instance. prepareSettings fills appID from the network settings
 * if it is unset, and verifyError checks it. initMain applies privacy flags, sound and logging
 * settings and targeting, then starts initialization. onSdkInitialized reports completion back to
 * the base adapter. sdk is lateinit, so the agent factories and the debug and mute handlers depend
 * on initMain having run first.
 */
package com.velvovik.adapters.applovin

import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.sdk.AppLovinGender
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.util.Calendar
import kotlin.reflect.KClass

/**
 * Settings keys: "appId" (SDK key, 86 characters), "bannerId", "interId", "rewardId" (zone ids; empty loads by size).
 */
internal open class AppLovinAdapter(net: String) : MediationAdapter(net),
    AppLovinSdk.SdkInitializationListener {

    lateinit var sdk: AppLovinSdk

    override val networkClass: KClass<out Any>
        get() = AppLovinFullscreenActivity::class

    override val adapterVersion: String
        get() = "11.10.1.3"

    override val requiredVersion: String
        get() = "11.10.1"

    override val versionAndVerify: String
        get() = AppLovinSdk.VERSION

    /**
     * Null means the id passes. A 40-character id returns "AppId is invalid", and only an
     * 86-character one passes.
     */
    override val verifyError: String?
        get() {
            if (appID.isEmpty()) return "AppId is empty"
            if (appID.length != 86) return "AppId is invalid"
            return null
        }

    override fun initMain() {
        // A non-empty shared initAdUnitIds list switches to MAX setup: the activity as context,
        // the ad unit ids in the settings, and the "max" provider. An empty list uses the
        // application context and "cas".
        val useMax = initAdUnitIds.isNotEmpty()
        val context = if (useMax) contextService.activity else contextService.context
        // Each privacy flag is forwarded only when the mediation layer returns a non-null answer
        // for this network; null leaves the SDK default in place.
        privacySettings.hasConsentGDPR("AppLovin")?.let { has ->
            AppLovinPrivacySettings.setHasUserConsent(has, context)
        }
        privacySettings.isOutSaleCCPA("AppLovin")?.let { out ->
            AppLovinPrivacySettings.setDoNotSell(out, context)
        }
        privacySettings.isAppliesCOPPA("AppLovin")?.let { coppa ->
            AppLovinPrivacySettings.setIsAgeRestrictedUser(coppa, context)
        }

        val settings = AppLovinSdkSettings(context)
        settings.isMuted = this.settings.mutedAdSounds
        if (this.settings.debugMode) {
            settings.setVerboseLogging(true)
        }

        val targeting = CAS.targetingOptions

        if (useMax) {
            settings.initializationAdUnitIds = initAdUnitIds
        }
        settings.setCreativeDebuggerEnabled(false)

        sdk = AppLovinSdk.getInstance(appID, settings, context)
        sdk.setMediationProvider(if (useMax) "max" else "cas")
        userID.let { id ->
            if (id.isNotEmpty()) {
                sdk.userIdentifier = id
            }
        }

        // configureSdk reaches into SDK internals by reflection and can throw; the failure is only
        // logged, so initialization continues.
        try {
            sdk.configureSdk()
        } catch (e: Throwable) {
            warning(e.toString())
        }

        sdk.targetingData.let { targets ->
            when (targeting.gender) {
                1 -> targets.gender = AppLovinGender.MALE
                2 -> targets.gender = AppLovinGender.FEMALE
            }
            try {
                if (targeting.age > 0) {
                    // The birth year is the current calendar year minus the age, so in year N an
                    // age of 30 gives N - 30; an age of 0 or below skips this.
                    val yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - targeting.age
                    targets.setYearOfBirth(yearOfBirth)
                }
            } catch (e: Throwable) {
                warning(e.toString())
            }
        }

        // Completion arrives later through onSdkInitialized, which signals the base adapter.
        sdk.initializeSdk(this)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk.settings.setVerboseLogging(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk.settings.isMuted = muted
    }

    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        onInitialized()
    }

    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set is kept; only an empty one is read from "appId", which
        // defaults to empty.
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Each factory reads its zone id from the network settings and hands the agent the shared
        // sdk instance.
        return AppLovinBannerAgent(info.readSettings().bannerId("Id"), sdk)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AppLovinInterstitialAgent(info.readSettings().interId("Id"), sdk)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AppLovinRewardedAgent(info.readSettings().rewardId("Id"), sdk)
    }

}
