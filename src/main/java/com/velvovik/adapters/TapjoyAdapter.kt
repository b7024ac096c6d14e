/*
 * Connects the Tapjoy SDK as a mediation network and hands out agents for its interstitial and
 * rewarded placements. prepareSettings fills appID first, and verifyError then requires it.
 * initMain pushes the privacy choices into the Tapjoy policy. It then either reports ready at once
 * or starts a connect, whose outcome comes back through this class's own listener callbacks.
 * Bidding goes to a cross-mediation unit built from the same settings.
 */
package com.velvovik.adapters

import android.content.Context

import androidx.annotation.Keep

import com.velvovik.adapters.tapjoy.TapjoyAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.tapjoy.TJAdUnitActivity
import com.tapjoy.TJConnectListener
import com.tapjoy.TJStatus
import com.tapjoy.Tapjoy
import com.tapjoy.TapjoyLog

import java.util.Hashtable

/** Settings keys: "appId", "interId", "rewardId" (placement names), "crossMediation" (bidding). */
@Keep
class TapjoyAdapter : MediationAdapter("Tapjoy"), TJConnectListener {

    override val adapterVersion: String
        get() = "13.1.2.0"

    override val networkClass get() = TJAdUnitActivity::class

    override val requiredVersion: String
        get() = "13.1.2"

    override val versionAndVerify: String
        get() = Tapjoy.getVersion()

    override val verifyError: String?
        get() {
            // An empty appID blocks initialization with this message, for example when
            // prepareSettings found no "appId" key and fell back to "".
            if (appID.isEmpty()) return "App Id is empty"
            return null
        }

    /**
     * Maps a nullable consent flag to Tapjoy's three-state status, so a missing answer (null)
     * becomes UNKNOWN rather than FALSE.
     */
    private val Boolean?.tjStatus: TJStatus
        get() = when (this) {
            true -> TJStatus.TRUE
            false -> TJStatus.FALSE
            else -> TJStatus.UNKNOWN
        }

    override fun getIntegrationError(context: Context): String? {
        // Returns a warning only when none of the three named networks is active; one active
        // network is enough to return null.
        if (!AdNetwork.isActiveNetwork(
                "AppLovin"
            ) && !AdNetwork.isActiveNetwork(
                "IronSource"
            ) && !AdNetwork.isActiveNetwork("FairBid")
        ) {
            return "To increase your revenue from the Tapjoy," +
                    "\nyou need to integrate at least one of networks: AppLovin, IronSource, Fyber"
        }
        return null
    }

    override fun initMain() {
        // Set privacy settings
        val policy = Tapjoy.getPrivacyPolicy()
        val gdprStatus = privacySettings.hasConsentGDPR("Tapjoy").tjStatus
        // The same GDPR value feeds both subject-to-GDPR and user consent, so a null consent
        // answer leaves both UNKNOWN.
        policy.setSubjectToGDPR(gdprStatus)
        policy.setUserConsent(gdprStatus)
        policy.setBelowConsentAge(privacySettings.isAppliesCOPPA("Tapjoy").tjStatus)
        // IAB US Privacy string
        policy.setUSPrivacy(when (privacySettings.isOutSaleCCPA("Tapjoy")) {
            true -> "1YY-"
            false -> "1YN-"
            else -> "1---"
        })

        // An SDK that is already connected skips connect entirely, so the activity, flags and
        // debug setting below are only applied when a connect is actually started.
        if (Tapjoy.isConnected()) {
            onInitialized()
        } else {
            // The activity is set only when one is available; connect goes ahead without it
            // otherwise.
            contextService.activityOrNull?.let { Tapjoy.setActivity(it) }

            val connectFlags = Hashtable<String, String>()
            connectFlags["TJC_OPTION_ENABLE_LOGGING"] =
                if (settings.debugMode) "true" else "false"
            // When userID is empty the user id flag is left out rather than sent as an empty
            // value.
            if (userID.isNotEmpty()) {
                connectFlags["TJC_OPTION_USER_ID"] = userID
            }
            onDebugModeChanged(settings.debugMode)
            // The result arrives in onConnectSuccess or onConnectFailure on this same object, and
            // both end in onInitialized.
            Tapjoy.connect(contextService.context, appID, connectFlags, this)
        }
    }

    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set takes priority over the "appId" settings value.
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initBidding(
        adType: Int,
        info: MediationInfo,
        adSize: AdSize?
    ): BiddingUnit? {
        return info.readSettings().crossMediation(info)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        Tapjoy.setDebugEnabled(debug)
        TapjoyLog.setDebugEnabled(debug)
    }

    override fun onConnectSuccess() {
        onInitialized()
    }

    override fun onConnectFailure() {
        onInitialized("Failed to connect")
    }

    /**
     * Interstitial and rewarded use the same agent class and differ only in which settings key
     * supplies the placement name.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return TapjoyAgent(info.readSettings().interId("Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TapjoyAgent(info.readSettings().rewardId("Id"))
    }
}
