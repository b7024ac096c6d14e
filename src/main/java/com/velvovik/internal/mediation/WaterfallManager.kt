/*
 * Walks units from index 0 for one request. requestNext turns each FloorEntry into an agent
 * through AdapterRegistry, waits for an adapter that is still initializing, and starts one load
 * under loadJob. onLoaded, onFailedToLoad and onMediationInitialized resume or end the walk. The
 * walk ends at a cached unit, at a unit under the request floor or past the last unit, and every
 * end calls controller.resolveWinner(). index is the shared state: -1 idle, otherwise the entry in
 * request.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInitListener
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler

/**
 * Walks the waterfall by floor, highest first: each entry's network gives an agent, which loads
 * until one fills. Runs on the CASHandler thread.
 */
class WaterfallManager(
    override val adType: AdType,
    private val units: Array<MediationUnit>,
    priceLevel: Int,
    private val controller: MediationRequest
) : MediationHost, AdLoadListener, MediationInitListener {
    /**
     * Times out the one agent in request. A load or a failure of that agent cancels it.
     */
    private val loadJob = RequestTimeoutJob()
    /** The entry being requested, -1 while idle. */
    private var index = -1

    override val adSize: AdSize?
        get() = controller.adSize

    override val context: Context?
        get() = controller.weakContext

    fun getUnits(): Array<MediationUnit> = units

    /**
     * True only while no walk runs.
     */
    fun isReady(): Boolean = index < 0

    /** The best loaded agent. */
    fun getAgent(): MediationAgent? =
        units.firstOrNull { it is MediationAgent && it.isAdCached() } as MediationAgent?

    fun start(request: MediationRequest) {
        // A second start during a walk does nothing.
        if (index >= 0) return
        index = 0
        requestNext()
    }

    private fun requestNext() {
        while (index in units.indices) {
            val unit = units[index]
            // With a floor of 1.0 and cpms 3.0, 2.0 and 0.5, the walk stops at the third unit
            // without requesting it. A cached unit also stops the walk, because that agent already
            // holds an ad.
            if (unit.isAdCached() || unit.cpm < controller.requestFloorValue) break
            if (unit.statusCode == 2 || unit.statusCode == 4 || !unit.isRequestAllowed) {
                index++
                continue
            }
            val agent = if (unit is MediationAgent) unit else {
                val priority = unit.networkInfo as NetworkPriority
                val adapter = AdapterRegistry.findAdapter(priority.net)
                // An adapter that is not initialized and is in state 1 or 2 is started with this
                // as listener. index stays put, so the walk pauses on this entry. Adapters in
                // other states fall through to createAgent, which records their error.
                if (adapter != null && !adapter.isInitialized && (adapter.state == 1 || adapter.state == 2)) {
                    // Resumed by onMediationInitialized
                    unit.statusCode = 1
                    adapter.initialize(this)
                    return
                }
                createAgent(unit, adapter, priority)
            }
            // An entry with no agent is skipped, and the walk moves on in the same loop.
            if (agent == null) {
                index++
                continue
            }
            log("Begin request", agent, true)
            // Returns to wait for onLoaded, onFailedToLoad or the timeout of this agent.
            loadJob.startRequest(agent)
            onUnitStatusChanged(agent)
            return
        }
        // Past the last entry, the walk goes idle before the winner is resolved.
        index = -1
        controller.resolveWinner()
    }

    /** The entry's agent, or null (skipped) when its network cannot give one. */
    private fun createAgent(unit: MediationUnit, adapter: MediationAdapter?, priority: NetworkPriority): MediationAgent? {
        // A network with no adapter in the build is skipped and gets no error set.
        if (adapter == null) return null
        if (!adapter.isInitialized) {
            unit.setError(adapter.errorMessage ?: "Initialization error")
            return null
        }
        val agent = try {
            when (adType) {
                // A banner needs the controller's adSize. A null size throws here and is caught
                // below like any adapter failure.
                AdType.Banner -> adapter.initBanner(priority, adSize!!)
                AdType.Interstitial -> adapter.initInterstitial(priority)
                else -> adapter.initRewarded(priority)
            }
        } catch (e: Throwable) {
            logWarning(e.toString(), unit)
            // The entry is held back for 6 * 60000 = 360000 ms, six minutes.
            unit.setErrorDelay(e.toString(), 6 * 60_000)
            return null
        }
        agent.networkInfo = priority
        agent.cpm = unit.cpm
        agent.manager = this
        agent.loadListener = this
        // The agent replaces the floor entry in place, so later walks reuse it through the
        // MediationAgent branch.
        units[index] = agent
        return agent
    }

    /**
     * Work is posted to CASHandler, so units and index change only there. Units of this network
     * that were waiting with status 1 are reset to 0, and a paused walk resumes.
     */
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        CASHandler.post {
            for (unit in units) if (unit.statusCode == 1 && unit.network == wrapper.net) unit.statusCode = 0
            if (index >= 0) requestNext()
        }
    }

    /**
     * While walking, a load at or above the current entry ends the walk. With index 2, a late load
     * at 0 resolves at once, and a load at 4 is ignored until the walk reaches it. While idle, any
     * agent still in units triggers resolveWinner.
     */
    override fun onLoaded(agent: MediationAgent) {
        log("Loaded", agent, false)
        onUnitStatusChanged(agent)
        val position = units.indexOf(agent)
        if (index < 0) {
            if (position >= 0) controller.resolveWinner()
        } else if (position in 0..index) {
            loadJob.cancel()
            index = -1
            controller.resolveWinner()
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        log("Failed: ${agent.error}", agent, false)
        onUnitStatusChanged(agent)
        // Only a failure of the entry in request advances the walk. Failures of other agents only
        // update status.
        if (index >= 0 && units.getOrNull(index) === agent) {
            loadJob.cancel()
            index++
            requestNext()
        }
    }

    /** The start price of a bid that wins with [cpm]: the best waterfall floor below it. */
    fun resolveBidPrice(cpm: Double): Double =
        units.filter { it.cpm < cpm }.maxOfOrNull { it.cpm } ?: 0.0

    /** The agent goes to show: its entry becomes a floor again. */
    fun removeAgent(agent: MediationAgent) {
        // The entry becomes a FloorEntry again with the same priority and cpm, so the next walk
        // creates a fresh agent. The listener is cleared so events from the shown agent no longer
        // move the walk.
        val position = units.indexOf(agent)
        if (position < 0) return
        agent.loadListener = null
        units[position] = FloorEntry(agent.networkInfo as NetworkPriority, agent.cpm)
    }

    /**
     * Stops the walk and detaches and disposes every agent. Floor entries stay as they are.
     */
    fun release() {
        loadJob.cancel()
        index = -1
        for (unit in units) {
            if (unit is MediationAgent) {
                unit.manager = null
                unit.loadListener = null
                unit.safeDisposeAd()
            }
        }
    }

    /**
     * Every status change goes to the controller with the value 1.
     */
    override fun onUnitStatusChanged(unit: MediationUnit) {
        controller.notifyStatusChanged(unit, 1)
    }

    override fun log(message: String, unit: MediationUnit, verbose: Boolean) {
        // Debug and verbose lines are logged only in debug mode. Warnings are always logged.
        if (SdkState.isDebugMode) {
            Log.println(
                if (verbose) Log.VERBOSE else Log.DEBUG, "CAS.AI",
                "${controller.typeName} Waterfall [${unit.network}] $message"
            )
        }
    }

    override fun logWarning(message: String, unit: MediationUnit) {
        Log.println(Log.WARN, "CAS.AI", "${controller.typeName} Waterfall [${unit.network}] $message")
    }
}
