// Stand-in for AppLovin SDK (init, settings, privacy, ad service, ads, listeners): loads fill after a post to main.
// Test hook: AppLovinStub.unfilled += "zone" leaves that zone unfilled (error 204); "" is the by-size load.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.impl.sdk.CoreSdk

object AppLovinStub {
    val unfilled = HashSet<String>()
}

internal fun mainPost(r: () -> Unit) {
    Handler(Looper.getMainLooper()).post(r)
}

class AppLovinSdk private constructor(val settings: AppLovinSdkSettings) {
    var userIdentifier: String? = null
    val targetingData = AppLovinTargetingData()
    val adService = AppLovinAdService()
    val coreSdk = CoreSdk()

    /**
     * The provider is ignored in this stub, unlike the AppLovin SDK, which records it as the
     * mediation provider.
     */
    fun setMediationProvider(provider: String) {}

    /**
     * No setup runs here, and success is always posted with an empty configuration; the AppLovin
     * SDK first initializes against its servers.
     */
    fun initializeSdk(listener: SdkInitializationListener) {
        mainPost { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    fun interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration)
    }

    companion object {
        const val VERSION = "11.10.1"

        /**
         * A new instance is built on each call, and the key and context are ignored, whereas the
         * AppLovin SDK returns a shared instance.
         */
        fun getInstance(key: String, settings: AppLovinSdkSettings, context: Context) = AppLovinSdk(settings)
    }
}

class AppLovinSdkConfiguration

class AppLovinSdkSettings(context: Context) {
    var isMuted = false
    var initializationAdUnitIds: List<String> = emptyList()

    /**
     * Ignored here; the AppLovin SDK turns on verbose logging.
     */
    fun setVerboseLogging(verbose: Boolean) {}

    fun setCreativeDebuggerEnabled(enabled: Boolean) {}
}

class AppLovinTargetingData {
    var gender: AppLovinGender? = null

    fun setYearOfBirth(year: Int) {}
}

/** Keeps the last flags set ("consent", "doNotSell", "ageRestricted"). */
object AppLovinPrivacySettings {
    val values = HashMap<String, Boolean>()

    fun setHasUserConsent(value: Boolean, context: Context) {
        values["consent"] = value
    }

    fun setDoNotSell(value: Boolean, context: Context) {
        values["doNotSell"] = value
    }

    fun setIsAgeRestrictedUser(value: Boolean, context: Context) {
        values["ageRestricted"] = value
    }
}

enum class AppLovinGender { MALE, FEMALE }

class AppLovinAdSize private constructor() {
    companion object {
        val BANNER = AppLovinAdSize()
        val LEADER = AppLovinAdSize()
        val INTERSTITIAL = AppLovinAdSize()
    }
}

interface AppLovinAd {
    val adIdNumber: Long
}

class AppLovinAdService internal constructor() {
    fun loadNextAd(size: AppLovinAdSize, listener: AppLovinAdLoadListener) = load("", listener)

    fun loadNextAdForZoneId(zoneId: String, listener: AppLovinAdLoadListener) = load(zoneId, listener)

    internal fun load(zone: String, listener: AppLovinAdLoadListener) {
        mainPost {
            if (zone in AppLovinStub.unfilled) {
                listener.failedToReceiveAd(204)
            } else {
                listener.adReceived(object : AppLovinAd {
                    override val adIdNumber = zone.hashCode().toLong()
                })
            }
        }
    }
}

interface AppLovinAdLoadListener {
    fun adReceived(ad: AppLovinAd?)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdClickListener {
    fun adClicked(ad: AppLovinAd)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(ad: AppLovinAd)
    fun adHidden(ad: AppLovinAd)
}

interface AppLovinAdRewardListener {
    fun userOverQuota(ad: AppLovinAd, response: MutableMap<String, String>)
    fun userRewardRejected(ad: AppLovinAd, response: MutableMap<String, String>)
    fun userRewardVerified(ad: AppLovinAd, response: MutableMap<String, String>)
    fun validationRequestFailed(ad: AppLovinAd, errorCode: Int)
}

interface AppLovinAdVideoPlaybackListener
