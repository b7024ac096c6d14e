package com.velvovik.adapters.exchange

import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.velvovik.mediation.MediationAgent

internal object ExchangeUtils {
    fun onRequestFailed(agent: MediationAgent, code: InneractiveErrorCode?) {
        // No fill maps to code 3. Other errors pass their name with code 0, or "Unknown" when the
        // code is null.
        if (code == InneractiveErrorCode.NO_FILL) agent.onAdFailedToLoad(3)
        else agent.onAdFailedToLoad(code?.name ?: "Unknown", 0)
    }

    /** The impression carries no price, so the paid event is reported without revenue. */
    fun reportImpression(agent: MediationAgent, data: ImpressionData) {
        agent.onAdRevenuePaid()
    }
}
