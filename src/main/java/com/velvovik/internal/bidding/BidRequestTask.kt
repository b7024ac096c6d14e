/*
 * Runs on CASHandler as a step-by-step walk over the manager's units, where each run starts at
 * most one bid or one network initialization and then returns. Completion callbacks post the task
 * again, so the next run picks up where the last one paused. When a run gets through every unit
 * without pausing, it flushes the debug log and hands control back through onRequestFinished. The
 * log buffer is kept across runs, and detach cuts the task off from its manager.
 */
package com.velvovik.internal.bidding

import android.content.Context
import com.velvovik.internal.AdapterStates
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler

/**
 * The BidRequestTask class implements the logic for initiating and handling bidding requests.
 * It is posted to the CASHandler.
 *
 * @property manager The parent bidding manager responsible for handling bidding units and requests.
 * @property bidFlow The BidFlow instance managing the flow of bid requests and responses.
 */
class BidRequestTask(
    private var manager: BiddingManager?,
    context: Context
) : Runnable, MediationInitListener {

    private val bidFlow: BidFlow = BidFlow(context, manager?.adSize)
    private val logRequest = StringBuilder()

    override fun run() {
        // After detach the manager is null, so any run that was already queued ends here without
        // touching units.
        val manager = this.manager ?: return
        if (SdkState.isPostponed(this)) {
            manager.info("Flow was postponed.")
            return
        }
        if (bidFlow.isActive) {
            manager.info("Flow is already running")
            return
        }
        if (SdkState.isDebugMode) {
            logRequest.append("Flow state\n")
        }
        // Each run starts again from the first unit, but cached, delayed and failed units fall
        // through, so progress comes from units changing state between runs.
        for (unit in manager.units) {
            // A unit with status code 2 ends the run without finishing the request; only a later
            // post of this task continues the walk.
            if (unit.statusCode == 2) {
                appendLog(unit, "[PAUSED] Wait of bid response")
                flushLog(manager)
                return
            }
            if (!unit.isRequestAllowed) {
                appendLog(unit, "Delay has not yet passed")
                continue
            }
            if (unit.isAdCached()) {
                // Ad already loaded
                appendLog(unit, "Bid already received")
                // An existing bid still raises the request floor to that unit's cpm, so later
                // bidders in the loop are asked against it.
                manager.controller.applyFloor(unit.cpm)
                continue
            }
            val adapter = AdapterRegistry.findAdapter(unit.network)
                ?: continue // Network does not support

            try {
                when {
                    adapter.isInitialized -> {
                        appendLog(unit, "[PAUSED] Begin call bid")
                        flushLog(manager)
                        unit.manager = manager
                        val floor = manager.controller.requestFloorValue
                        // Return so only one bid is in flight; onBidResponse or onLateBidResponse
                        // posts the task again.
                        bidFlow.startBid(unit, floor)
                        return
                    }
                    adapter.state == 2 || adapter.state == 1 -> {
                        appendLog(unit, "[PAUSED] Wait of initialize network")
                        flushLog(manager)
                        unit.setError("Initialize")
                        unit.statusCode = 1
                        // This task is the init listener, and onMediationInitialized posts it, so
                        // the same unit is retried once its adapter is initialized.
                        adapter.initialize(this)
                        return
                    }
                    else -> {
                        appendLog(unit, "Initialization error: ${adapter.errorMessage}")
                        unit.setError(adapter.errorMessage ?: AdapterStates.nameOf(adapter.state))
                    }
                }
            } catch (e: Throwable) {
                val exception = e.toString()
                manager.logWarning(exception, unit)
                // The unit is blocked for 6 * 60_000 = 360000 before isRequestAllowed lets it bid
                // again.
                unit.setErrorDelay(exception, 6 * 60_000)
            } finally {
                // Runs on the return paths too, so a unit that starts a bid or initialization
                // still reports its status change.
                manager.onUnitStatusChanged(unit)
            }
        }

        flushLog(manager)
        manager.onRequestFinished(this)
    }

    fun detach() {
        manager = null
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post(this)
    }

    @JvmSynthetic
    fun onBidResponse(unit: BiddingUnit) {
        manager?.controller?.applyFloor(unit.cpm)
        onLateBidResponse(unit)
    }

    @JvmSynthetic
    fun onLateBidResponse(unit: BiddingUnit) {
        CASHandler.post(this)
        if (bidFlow.acceptBid(unit)) {
            bidFlow.cancel()
        } else {
            manager?.info("[${unit.network}] Bid response is not actual")
        }
    }

    private fun appendLog(unit: BiddingUnit, message: String) {
        if (SdkState.isDebugMode) {
            logRequest.append(" - ")
            logRequest.append(unit.identifier)
            logRequest.append("\t: ")
            logRequest.append(message)
            logRequest.append('\n')
        }
    }

    private fun flushLog(manager: BiddingManager) {
        if (SdkState.isDebugMode) {
            manager.info(logRequest.toString())
            logRequest.clear()
        }
    }
}
