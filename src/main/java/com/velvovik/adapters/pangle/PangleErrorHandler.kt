/*
 * Maps Pangle results to agent load failures and reads the creative id from an ad's media extra
 * info. No fill is reported as 3 without a message, a bad request as 6 with the message, and
 * anything else as 0.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.MediationAgent

object PangleErrorHandler {
    fun reportError(agent: MediationAgent, code: Int, message: String?) {
        when (code) {
            PAGSdk.ERROR_NO_FILL -> agent.onAdFailedToLoad(3)
            PAGSdk.ERROR_BAD_REQUEST -> agent.onAdFailedToLoad(message, 6)
            else -> agent.onAdFailedToLoad(message, 0)
        }
    }

    /**
     * Returns null when there is no extra info or the value is not a String.
     */
    fun getCreativeId(ad: PangleAd): String? = ad.mediaExtraInfo?.get("creative_id") as? String

    fun reportNoAd(agent: MediationAgent) {
        agent.onAdFailedToLoad(3)
    }

    fun reportNullAd(agent: MediationAgent) {
        // Used when a success callback delivers no ad instance.
        agent.onAdFailedToLoad("Loaded but instance is lost", 0)
    }
}
