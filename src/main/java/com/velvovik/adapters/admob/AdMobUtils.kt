package com.velvovik.adapters.admob

import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.ads.mediation.admob.AdMobAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent

internal object AdMobUtils {

    /**
     * Privacy goes with each request: "npa" (no personalized ads) without GDPR consent, "rdp"
     * (restricted data processing) when the user opted out of sale. The agent is null for app
     * open ads.
     */
    fun createRequestBuilder(agent: MediationAgent?): AdRequest.Builder {
        val builder = AdRequest.Builder()
        val extras = Bundle()
        // Only an explicit "no" adds npa. An unknown (null) consent adds nothing.
        if (MediationAdapter.PrivacySettings.hasConsentGDPR("AdMob") == false) extras.putString("npa", "1")
        // Only an explicit opt-out adds rdp. Null or false adds nothing.
        if (MediationAdapter.PrivacySettings.isOutSaleCCPA("AdMob") == true) extras.putInt("rdp", 1)
        // The bundle is attached only when it holds at least one key.
        if (!extras.isEmpty) builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        return builder
    }

    /**
     * AdMob codes 1 (invalid request), 2 (network error) and 3 (no fill) as the library's codes;
     * 0 for the others, which keep their message.
     */
    fun errorCode(error: LoadAdError): Int {
        return when (error.code) {
            1 -> 6
            2 -> 2
            3 -> 3
            else -> 0
        }
    }

    fun reportLoadError(agent: MediationAgent, error: LoadAdError) {
        val code = errorCode(error)
        // Code 0 means the AdMob code is unmapped, so its message is kept.
        if (code == 0) agent.onAdFailedToLoad(error.message, 0) else agent.onAdFailedToLoad(code)
    }

    /** The value is the revenue of one impression in micro units; precision type 3 is exact. */
    fun reportPaidEvent(agent: MediationAgent, value: AdValue) {
        // Micros to units: 1_500_000 micros is 1.5. Precision 3 reports accuracy 1; any other
        // precision reports 2.
        agent.onAdRevenuePaid(value.valueMicros / 1_000_000.0, if (value.precisionType == 3) 1 else 2)
    }
}
