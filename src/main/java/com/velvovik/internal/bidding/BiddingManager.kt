package com.velvovik.internal.bidding

import android.content.Context
import android.util.Log
import com.velvovik.internal.mediation.AdLoadListener
import com.velvovik.internal.mediation.MediationHost
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.mediation.RequestTimeoutJob
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

/**
 * Implementation a bidding ads request and resolve the winner.
 *
 */
class BiddingManager(
    override val adType: AdType,
    val units: Array<BiddingUnit>,
    val controller: MediationRequest,
) : MediationHost, AdLoadListener {

    /**
     * Non-null while a bid pass runs. Cleared only by onRequestFinished for this same task, or by
     * reset().
     */
    private var requestTask: BidRequestTask? = null
    /**
     * Active while winner content loads. isIdle() depends on it.
     */
    private val loadJob = RequestTimeoutJob()

    private val logTag: String
        get() = controller.typeName + " Bidding"

    override val adSize: AdSize?
        get() = controller.adSize

    override val context: Context?
        get() = controller.weakContext

    /**
     * Verbose log with the bidding tag, only in debug mode.
     */
    @Suppress("NOTHING_TO_INLINE")
    internal inline fun info(message: String) {
        if (SdkState.isDebugMode) {
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag $message")
        }
    }

    /**
     * Debug log with the bidding tag, only in debug mode.
     */
    @Suppress("NOTHING_TO_INLINE")
    internal inline fun debug(message: String) {
        if (SdkState.isDebugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag $message")
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        debug("[${agent.network}] Winner content failed to load: ${agent.error}")
        // The timeout is cancelled and the listener removed first, so neither can report again for
        // this load.
        loadJob.cancel()
        agent.loadListener = null
        val unit = units.find { it.agent == agent }
        if (unit != null) {
            // Only status 4 reattaches the unit as listener and treats the failure as a timeout.
            // Other failures block the unit for 6 * 60_000 = 360000.
            if (agent.statusCode == 4) {
                agent.loadListener = unit
                unit.onRequestTimeout()
            } else {
                unit.onRequestFailed(agent.error, agent.errorCode, 6 * 60_000)
            }
        }
        // Mediation continues even when the agent belongs to no unit.
        controller.load()
    }

    override fun onLoaded(agent: MediationAgent) {
        debug("[${agent.network}] Winner content loaded")
        loadJob.cancel()
        agent.loadListener = null
        var winnerUnit: BiddingUnit? = null
        for (unit in units) {
            if (unit.agent == agent) {
                winnerUnit = unit
                break
            }
        }
        // Every other cached unit gets a loss notice priced at the winner's cpm. Nothing is sent
        // if the agent matches no unit.
        if (winnerUnit != null) {
            BidNotice(this, winnerUnit, 102, winnerUnit.cpm, winnerUnit.network)
                .sendLossNotices(units)
        }
        controller.notifyLoaded()
    }

    /**
     * Reset current state of bid request and clear all bidding data.
     */
    fun reset() {
        loadJob.cancel()
        requestTask?.let {
            // A detached task returns at once from run(), so an already posted run does nothing.
            it.detach()
            requestTask = null
        }
        for (unit in units) {
            unit.agent?.run {
                // Manager and listener are cleared before disposal, so disposal callbacks never
                // reach this manager.
                manager = null
                loadListener = null
                safeDisposeAd()
                unit.agent = null
            }
            unit.resetBid()
        }
    }

    /**
     * Called when the bid was received successfully.
     */
    @JvmSynthetic
    fun onBidSuccess(unit: BiddingUnit) {
        controller.notifyStatusChanged(unit, 1)
        buildString {
            append("[")
            append(unit.network)
            append("] Bid success: ")
            append(SdkState.priceFormat.format(unit.cpm))
            append(" [")
            append(unit.lastResponseTime)
            append(" ms]")
            if (unit.demandSource != unit.network) {
                append(" from ")
                append(unit.demandSource)
            }
            debug(toString())
        }

        // If the task is still running, the bid goes to it. Otherwise the pass has finished, so
        // the floor is raised and the winner resolved here.
        val request = requestTask
        if (request != null) {
            request.onBidResponse(unit)
        } else {
            controller.applyFloor(unit.cpm)
            controller.resolveWinner()
        }
    }

    /**
     * Called when Unit status changed.
     */
    override fun onUnitStatusChanged(unit: MediationUnit) {
        controller.notifyStatusChanged(unit, 1)
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        if (SdkState.isDebugMode) {
            Log.println(
                if (verbose) Log.VERBOSE else Log.DEBUG,
                "CAS.AI",
                "$logTag [${unit.network}] $message"
            )
        }
    }

    override fun logWarning(message: String, unit: MediationUnit) {
        // Written even when debug mode is off.
        Log.println(Log.WARN, "CAS.AI", "$logTag [${unit.network}] $message")
    }

    /**
     * Find the best bidding unit with the highest CPM.
     *
     * @return The unit with highest CPM or null if no unit has a cached bid.
     */
    fun getBestUnit(): BiddingUnit? {
        var resultUnit: BiddingUnit? = null
        for (unit in units) {
            // `<=` lets a later unit win a tie. For cpm 2.0, 3.0, 3.0 the last unit is returned.
            if (unit.isAdCached() && (resultUnit === null || resultUnit.cpm <= unit.cpm))
                resultUnit = unit
        }
        return resultUnit
    }

    /**
     * No request task is running and no winner content is loading.
     */
    fun isIdle(): Boolean = requestTask == null && !loadJob.isActive

    /**
     * Starts a bidding request to retrieve bids.
     *
     * @param controller The MediationRequest controller managing the bidding request
     */
    fun startRequest(controller: MediationRequest) {
        // If the manager is busy, no new task is made. The floor is raised to the best cached bid,
        // and any running task is posted again.
        if (isIdle()) {
            if (units.isEmpty()) {
                info("Skip empty request")
                return
            }
            info("Begin request")
            val context = controller.weakContext
                ?: SdkState.getContextHolder().getContext()
            requestTask = BidRequestTask(this, context)
        } else {
            getBestUnit()?.let { unit ->
                controller.applyFloor(unit.cpm)
            }
        }

        requestTask?.let {
            CASHandler.post(it)
        }
    }

    /**
     * Called when the bid response was received.
     */
    @JvmSynthetic
    fun onBidResponse(unit: BiddingUnit) {
        onUnitStatusChanged(unit)
        requestTask?.onLateBidResponse(unit)
    }

    @JvmSynthetic
    fun onRequestFinished(task: BidRequestTask) {
        // Only the current task may end the request. Results from any other task are ignored.
        if (task == requestTask) {
            requestTask = null
            controller.resolveWinner()
        } else {
            info("Request Task mismatch")
        }
    }

    /**
     * Send win notice for provided unit.
     *
     * @param winner The bidding unit that won the auction.
     * @param startPrice The starting price for the auction clearing.
     */
    fun sendWinNotice(winner: BiddingUnit, startPrice: Double) {
        // The clearing price is the highest other cpm above startPrice and strictly below the
        // winner's cpm. Winner 5.0, others 3.0, 4.0, 6.0, startPrice 1.0: result 4.0.
        var clearPrice = startPrice
        for (unit in units) {
            if (unit != winner && clearPrice < unit.cpm && unit.cpm < winner.cpm) {
                clearPrice = unit.cpm
            }
        }
        // With no such bid and a start price near zero, 80% of the winner's bid is used. 5.0 gives
        // 4.0.
        if (clearPrice < 0.0001) {
            // Recovery price based on winner bid
            clearPrice = winner.cpm * 0.8
        }
        info("[${winner.network}] Send Win notice, clearing price: ${SdkState.priceFormat.format(clearPrice)}")
        BidNotice(this, winner, 0, clearPrice, winner.network)
            .sendNoticeTo(winner)
    }

    /**
     * Sends loss notices to all cached units with the given clearing price and winner network.
     */
    fun sendLossNotice(price: Double, net: String) {
        // With no unit, no cached unit is excluded, and response() never loads content.
        BidNotice(this, null, 103, price, net).sendLossNotices(units)
    }

    /**
     * Load content from winner bidding unit.
     *
     * @param winner The bidding unit that won the auction and will provide content.
     */
    fun loadWinnerContent(winner: BiddingUnit) {
        try {
            // An existing agent is reused. The listener is set before the status checks, so
            // onLoaded can fire.
            val agent = winner.agent ?: winner.initAgent()
            winner.initAgent(agent, this)
            agent.loadListener = this
            // Status 2 starts no new load and waits for the agent's callback.
            if (agent.statusCode == 2) {
                info("[${winner.network}] Wait of Ad content loaded")
            } else if (agent.isAdCached()) {
                info("[${winner.network}] Ready to present Ad content")
                // Called synchronously, so loss notices go out before this method returns.
                onLoaded(agent)
            } else {
                info("[${winner.network}] Begin load Ad content")
                loadJob.startRequest(agent)
            }
        } catch (e: Throwable) {
            logWarning("Load content failed: $e", winner)
            loadJob.cancel()
            winner.onRequestFailed(e.toString(), 0, 6 * 60_000)
            controller.notifyStatusChanged(winner, 1)
            controller.load()
        }
    }

    fun getShowableUnit(): BiddingUnit? {
        var bestUnit: BiddingUnit? = null
        val connected = SdkState.getConnectivity().isConnected
        for (unit in units) {
            // Ties go to the later unit. Both the unit and its agent must report cached.
            if (!unit.isAdCached() || bestUnit != null
                && bestUnit.cpm > unit.cpm
            ) continue
            val agent = unit.agent
            if (agent != null && agent.isAdCached()) {
                // Offline, only agents with isShowWithoutNetwork qualify.
                if (connected || agent.isShowWithoutNetwork) {
                    bestUnit = unit
                } else {
                    agent.log("Ready but show are not allowed without network connection")
                }
            }
        }
        return bestUnit
    }
}
