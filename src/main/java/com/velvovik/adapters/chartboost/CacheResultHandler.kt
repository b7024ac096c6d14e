package com.velvovik.adapters.chartboost

import com.chartboost.sdk.events.CacheError
import com.velvovik.mediation.MediationAgent

/** Turns a cache result of any Chartboost ad into the agent's load result. */
internal object CacheResultHandler {
    fun onCacheResult(agent: MediationAgent, error: CacheError?) {
        // A null error means the cache succeeded. No ad found becomes code 3, and other errors
        // keep their text with code 0.
        when (error?.code) {
            null -> agent.onAdLoaded()
            CacheError.Code.NO_AD_FOUND -> agent.onAdFailedToLoad(3)
            else -> agent.onAdFailedToLoad(error.toString(), 0)
        }
    }
}
