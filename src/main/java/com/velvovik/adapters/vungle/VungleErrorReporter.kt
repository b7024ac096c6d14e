package com.velvovik.adapters.vungle

import com.velvovik.mediation.MediationAgent
import com.vungle.warren.error.VungleException

object VungleErrorReporter {
    /** A loaded agent reports a play error, any other a load error. */
    fun report(agent: MediationAgent, ex: VungleException?) {
        val message = ex?.message ?: "Unknown error"
        // Once an ad is cached, an error counts as a show failure and no load failure is reported.
        if (agent.isAdCached) {
            agent.showFailed(message)
            return
        }
        // No serve is no fill, 3. A missing placement is 6, and other codes are 0.
        agent.onAdFailedToLoad(message, when (ex?.exceptionCode) {
            VungleException.NO_SERVE -> 3
            VungleException.PLACEMENT_NOT_FOUND -> 6
            else -> 0
        })
    }
}
