package com.velvovik.internal.services

import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject

/**
 * Posts ad events to the analytics service when collection is on and the settings hold a key.
 */
class EventSender {
    fun send(agent: MediationAgent, action: String, analyticsKey: String?) {
        // Nothing is sent without a key or with collection off; with no handler, the response is
        // dropped.
        if (analyticsKey.isNullOrEmpty() || !CAS.settings.analyticsCollectionEnabled) return
        val body = JSONObject()
            .put("key", analyticsKey)
            .put("action", action)
            .put("network", agent.network)
            .put("identifier", agent.identifier)
            .put("cpm", agent.cpm)
        HttpClient.send("https://analytics.velvovik.com/v1/event", body.toString(), 10000, null)
    }
}
