/*
 * Tracks one ad's lifecycle in a private bit field: bit 1 marks it shown, bit 2 marks that the
 * paid impression was reported, and bit 4 marks it finished. onShown and trackPaidImpression both
 * check bit 2, so revenue is reported and dispatched at most once until clearImpressionFlag resets
 * that bit. Clicks log, send analytics through the owning request's manager and notify the
 * callback.
 */
package com.velvovik.internal.content

import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAgent
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPaidCallback

internal abstract class AdContent(val controller: MediationRequest, var callback: AdCallback?) {

    /**
     * Starts at zero, so a new content is neither shown, reported nor finished.
     */
    private var flags = 0

    fun isFinished(): Boolean = flags and 4 == 4

    fun isShown() = flags and 1 == 1

    fun setFinished() {
        flags = flags or 4
    }

    fun clearImpressionFlag() {
        // Clears only bit 2, so a later onShown or trackPaidImpression reports a new impression
        // while the shown and finished bits stay set.
        flags = flags and 2.inv()
    }

    open fun onFailed(agent: MediationAgent, error: String) {
        // Sets bits 1 and 2 and clears bit 4, so a later onShown returns at once and
        // trackImpression reports nothing.
        flags = 3
    }

    fun trackImpression(agent: MediationAgent) {
        if (flags and 2 != 2) {
            // Converts the per-thousand price to revenue for one impression; a cpm of 2.5 gives
            // 0.0025.
            trackPaidImpression(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        }
    }

    fun onShown(agent: MediationAgent) {
        if (flags and 1 == 1) return
        flags = flags or 1

        val data = ImpressionData(agent, agent.cpm / 1000.0, agent.priceAccuracy)
        val creative = data.creativeIdentifier
        if (creative != null) {
            agent.log("Shown creative: " + creative)
        } else {
            agent.log("Shown")
        }
        val notifier = CallbackNotifier(callback)
        // When the agent waits for payments or bit 2 is already set, code 5 is dispatched without
        // reporting revenue; otherwise this call reports the impression and dispatches code 7.
        if (agent.isWaitForPayments || flags and 2 == 2) {
            notifier.dispatch(5, data)
        } else {
            flags = flags or 2
            agent.log("Impression: " + SdkState.formatForPrice.format(data.revenue))

            data.report()

            notifier.dispatch(7, data)
        }
    }

    fun trackPaidImpression(agent: MediationAgent, revenue: Double, priceAccuracy: Int) {
        // Shares bit 2 with onShown, so whichever runs first reports the revenue.
        if (flags and 2 == 2) return
        flags = flags or 2

        val data = ImpressionData(agent, revenue, priceAccuracy)
        agent.log("Impression: " + SdkState.formatForPrice.format(data.revenue))

        // The report is always sent; the dispatch below runs only when the callback also
        // implements AdPaidCallback.
        data.report()

        (callback as? AdPaidCallback)?.let { callback ->
            CallbackNotifier(callback).dispatch(6, data)
        }
    }

    open fun onBound(agent: MediationAgent) {
    }

    open fun onClick(agent: MediationAgent) {
        agent.log("Click")
        sendAnalytics(agent, "Click")
        CallbackNotifier(callback).dispatch(0, Unit)
    }

    protected fun sendAnalytics(agent: MediationAgent, action: String) {
        // Nothing is sent in test ad mode, for an agent with an empty network name, or when the
        // request has no manager.
        if (SdkState.testAdMode == true || agent.network.isEmpty()) return

        controller.manager?.let { manager ->
            SdkState.eventSender.send(
                agent,
                action,
                manager.settings.analyticsKey
            )
        }
    }

}
