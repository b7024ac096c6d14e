package com.velvovik.adapters.inmobi

import com.velvovik.mediation.MediationAdapter
import org.json.JSONObject

internal object InMobiPrivacyHelper {
    /** The GDPR consent as the SDK's consent JSON: empty when the user has not answered. */
    fun toPrivacyString(privacy: MediationAdapter.PrivacySettings): String {
        val json = JSONObject()
        // Only a known answer adds the key. A null answer leaves the JSON as {}.
        privacy.hasConsentGDPR("InMobi")?.let { json.put("gdpr_consent", it) }
        return json.toString()
    }
}
