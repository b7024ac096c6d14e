package com.velvovik.mediation

import com.velvovik.internal.bidding.CrossMediatedUnit
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject

/** The network's own settings of a priority entry. */
class MediationSettings(json: String) : JSONObject(json) {
    /**
     * Missing keys give "", not null; interId("_2") reads key "inter_2".
     */
    fun interId(suffix: String): String = optString("inter$suffix")
    fun rewardId(suffix: String): String = optString("reward$suffix")
    fun bannerId(suffix: String): String = optString("banner$suffix")

    /** A unit for the mediation named by "crossMediation" that serves this network, or null. */
    fun crossMediation(info: MediationInfo): BiddingUnit? {
        val mediation = optString("crossMediation")
        // A missing or empty crossMediation means no cross-mediated unit.
        return if (mediation.isEmpty()) null else CrossMediatedUnit(info, mediation)
    }
}
