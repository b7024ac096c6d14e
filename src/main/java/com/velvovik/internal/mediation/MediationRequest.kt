/*
 * Runs one ad load for a single ad type by setting a bidding auction against a floor-priced
 * waterfall and choosing the winner. The constructor turns remote network priorities and
 * per-network floors into a BiddingManager and a WaterfallManager, and both are handed this
 * request. load starts both sides; resolveWinner does nothing until bidding is idle and the
 * waterfall is ready, then compares prices. Results go to the manager's load listeners, and a
 * status field stops repeated successes or failures from being announced twice. Failures schedule
 * weakly held retries, and withData replaces the request with a freshly built one when settings
 * change.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import com.velvovik.internal.AdsUtils
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.PropertyHolder
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.bidding.CrossMediatedUnit
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.Session
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.Locale

open class MediationRequest(
    type: AdType,
    remoteData: ManagerSettings,
    floors: FloatArray,
    size: AdSize?
) {
    val adType: AdType = type
    val biddingManager: BiddingManager
    val waterfallManager: WaterfallManager
    /**
     * While null the request is detached: canLoad returns false, and load and notifyRequestError
     * return at once; release sets it to null.
     */
    var manager: MediationManagerImpl? = null
    private val contextHolder = PropertyHolder<Context?>(null)
    private val eventsHandlerHolder = PropertyHolder<MediationInternalEvents.Handler?>(null)
    /**
     * Holds one of the STATUS_ constants and decides which load callbacks may still fire.
     */
    private var requestStatus = STATUS_INITIAL
    /**
     * Highest floor raised through applyFloor during the current round; load and resolveWinner set
     * it back to zero.
     */
    private var requestFloor = 0.0
    private var retryCount = 0
    private var retryJob: CASJob? = null

    open val typeName: String
        get() = adType.name

    val requestFloorValue: Double
        get() = requestFloor

    open val adSize: AdSize?
        get() = null

    init {
        // The size is added to the log tag only for sized requests, such as banners.
        val printTag = if (size == null) adType.name else adType.name + size
        val priorities = mutableListOf<Pair<NetworkPriority, Float>>()
        if (remoteData.hasPriorities) {
            val remotePriorities = remoteData.priorities
            var remoteIndex = 0
            // Floors are matched to remote priorities by position, and the index advances even for
            // skipped entries. With floors [1.5, -1, 2.0] and priorities A, B, C, the pairs are
            // A→1.5 and C→2.0. Any floor not above -0.1 drops its network, and so does NaN,
            // because the check is negated.
            for (apiFloor in floors) {
                val index = remoteIndex++
                if (index >= remotePriorities.size || !(apiFloor > -0.1f))
                    continue

                priorities += remotePriorities[index] to apiFloor
            }
        }
        if (priorities.size > 1) {
            // Highest floor first
            val floorsOrder = { a: Pair<NetworkPriority, Float>, b: Pair<NetworkPriority, Float> ->
                b.second.compareTo(a.second)
            }
            // In the example above, the sort puts C (2.0) ahead of A (1.5). Both the bidding list
            // and the waterfall list then follow this order.
            priorities.sortWith { a, b -> floorsOrder(a, b) }
        }
        val biddingUnits = mutableListOf<BiddingUnit>()
        // Only the network is used here; the adapter decides whether it offers a bidding unit.
        // Errors are logged per network so that one failing adapter does not stop the rest.
        for ((priority) in priorities) {
            val adapter = AdapterRegistry.findAdapter(priority.net)
            if (adapter == null || adapter.state == 5) continue

            try {
                val unit = adapter.initBidding(adType.toFlag(), priority, size)
                if (unit != null) biddingUnits += unit
            } catch (error: Throwable) {
                Log.e("CAS.AI", "$printTag [${priority.net}] $error")
            }
        }
        val waterfallUnits = mutableListOf<MediationUnit>()
        var priceLevel = 0
        var hasTargetUnit = false
        for ((priority, floor) in priorities) {
            val adapter = AdapterRegistry.findAdapter(priority.net)
            if (adapter == null) continue

            if (adapter.state == 5) continue
            // A network that already won a bidding unit is left out of the waterfall. The AppLovin
            // and DTExchange entries are compared under the other names that isNetworkInUse maps
            // them to.
            if (isNetworkInUse(biddingUnits, priority.net)) continue

            if (adapter.state == 1) {
                adapter.validateBeforeInit()
            }
            // A PSVTarget entry, combined with a non-zero endlessPsv setting, adds one extra
            // zero-floor PSVTarget entry at the end of the waterfall.
            if (!hasTargetUnit && priority.net == "PSVTarget")
                hasTargetUnit = true
            if (priority.lvl > priceLevel)
                priceLevel = priority.lvl
            waterfallUnits += FloorEntry(priority, floor.toDouble())
        }
        if (hasTargetUnit && remoteData.endlessPsv != 0)
            waterfallUnits += FloorEntry(NetworkPriority("PSVTarget", "Endless", 12), 0.0)

        // The highest lvl is passed on as the price level only for non-rewarded types with at
        // least six waterfall entries; otherwise it becomes 0.
        if (adType == AdType.Rewarded || waterfallUnits.size < 6) priceLevel = 0

        val regularUnits = mutableListOf<BiddingUnit>()
        for (unit in biddingUnits) {
            // A cross-mediated unit is not bid directly. It is offered to each unit in the bidding
            // list under its lowercased network key, and if no unit accepts it, a warning is
            // logged.
            if (unit is CrossMediatedUnit) {
                var connected = false
                for (otherUnit in biddingUnits) {
                    if (otherUnit.tryConnectingMediation(
                            unit.networkKey().lowercase(Locale.ROOT),
                            unit.networkInfo
                        )
                    ) {
                        connected = true
                        break
                    }
                }
                if (!connected) Log.w(
                    "CAS.AI", "$printTag [${unit.network}] " +
                            "Cross mediation enable failed: ${unit.networkKey()}"
                )
            } else regularUnits += unit
        }
        biddingManager = BiddingManager(adType, regularUnits.toTypedArray(), this)
        waterfallManager = WaterfallManager(
            adType,
            waterfallUnits.toTypedArray(),
            priceLevel, this
        )

        // Each child unit is pointed back at the manager that owns it.
        for (child in biddingManager.units)
            child.manager = biddingManager
        for (child in waterfallManager.getUnits())
            child.manager = waterfallManager

        if (Session.isDebugEnabled()) Log.d(
            "CAS.AI", printTag + if (regularUnits.isEmpty() && waterfallUnits.isEmpty()) {
                " Prepare plug"
            } else " Init Bidding[${regularUnits.size}]" +
                    " and Waterfall[${waterfallUnits.size}] networks"
        )
    }

    var weakContext: Context? by contextHolder
    var eventsHandler: MediationInternalEvents.Handler? by eventsHandlerHolder

    /**
     * Returns true only with an initialized, enabled manager and something already on hand: page
     * content, a waterfall agent or a showable bid. For Rewarded, it may instead fall back to the
     * interstitial unit when the settings allow that.
     */
    fun canLoad(): Boolean {
        val manager = manager
        if (manager == null || !manager.isInitialized || !manager.isEnabled(adType))
            return false
        // After notifyFailed, loadingMode 5 keeps canLoad false until the status changes.
        if (requestStatus == STATUS_ERROR && CAS.settings.loadingMode == 5)
            return false
        if (manager.lastPageAdContent != null || waterfallManager.getAgent() != null
            || biddingManager.getShowableUnit() != null
        ) {
            return true
        }
        return adType == AdType.Rewarded && CAS.settings
            .allowInterstitialAdsWhenVideoCostAreLower &&
                manager.interstitialUnit.canLoad()
    }

    /**
     * A success cancels any pending retry and resets the backoff counter. LOADED and BLOCKED
     * requests announce nothing more.
     */
    open fun notifyLoaded() {
        retryJob?.cancel()
        retryJob = null
        retryCount = 0
        if (requestStatus == STATUS_LOADED || requestStatus == STATUS_BLOCKED) {
            return
        }
        requestStatus = STATUS_LOADED
        val event = manager?.onAdLoadEvent ?: return
        // next is read before the callback, and each listener's exception is logged, so one
        // listener cannot stop the others.
        var node = event.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdLoaded(adType)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    fun load() {
        retryJob?.cancel()
        retryJob = null
        val manager = manager ?: return
        // A load made before initialization is remembered as BLOCKED, so that withData loads the
        // replacement request.
        if (!manager.isInitialized) {
            requestStatus = STATUS_BLOCKED
            return
        }
        if (!manager.isEnabled(adType)) {
            Log.w("CAS.AI", "$typeName Request was rejected due to a disabled manager.")
            // The disabled-manager failure (error 1002) is sent only once until the status changes
            // again.
            if (requestStatus != STATUS_FAILED) {
                requestStatus = STATUS_FAILED
                val message = AdsUtils.errorMessage(1002)
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, message)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
            }
            return
        }
        requestFloor = 0.0

        // Both sides start together; resolveWinner is the point where they meet.
        biddingManager.startRequest(this)
        waterfallManager.start(this)
    }

    /** A load asked for before the manager started: the next settings start it (see withData). */
    protected val isBlocked: Boolean
        get() = requestStatus == STATUS_BLOCKED

    /**
     * Allows the next notifyRequestError to report a failure again, but a pending BLOCKED load is
     * kept.
     */
    fun clearFailure() {
        if (requestStatus != STATUS_BLOCKED)
            requestStatus = STATUS_INITIAL
    }

    open fun retryAutomatic() {
        if (CAS.settings.loadingMode != 5)
            load()
    }

    /**
     * Marks ERROR and reports AdError.CODE_NOT_READY, which canLoad treats as final when
     * loadingMode is 5.
     */
    fun notifyFailed() {
        requestStatus = STATUS_ERROR
        val message = AdsUtils.errorMessage(AdError.CODE_NOT_READY)
        val event = manager?.onAdLoadEvent ?: return
        var node = event.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdFailedToLoad(adType, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Returns early until both sides have finished. A bid with no waterfall fill wins at the price
     * from resolveBidPrice; otherwise a positive bid must beat the fill price.
     */
    fun resolveWinner() {
        if (!biddingManager.isIdle()) {
            if (Session.isDebugEnabled()) Log.d(
                "CAS.AI", typeName + " Wait of Bidding request"
            )
            return
        }
        if (!waterfallManager.isReady()) {
            if (Session.isDebugEnabled()) Log.d(
                "CAS.AI", typeName + " Wait of Waterfall request"
            )
            return
        }
        requestFloor = 0.0
        val bestUnit = biddingManager.getBestUnit()
        val fillAgent = waterfallManager.getAgent()
        if (bestUnit != null) {
            val cpmValue = bestUnit.cpm
            if (fillAgent == null) {
                if (Session.isDebugEnabled())
                    Log.d(
                        "CAS.AI", typeName + " Bidding wins with price "
                                + Session.formatForPrice.format(cpmValue)
                    )
                val settlement = waterfallManager.resolveBidPrice(cpmValue)
                biddingManager.sendWinNotice(bestUnit, settlement)
                return
            } else if (cpmValue > 0.0) {
                val fillCpm = fillAgent.cpm
                if (fillCpm < cpmValue) {
                    if (Session.isDebugEnabled())
                        Log.d(
                            "CAS.AI", typeName + " Bidding wins with price "
                                    + Session.formatForPrice.format(cpmValue)
                                    + ", Waterfall " + Session.formatForPrice.format(fillCpm)
                        )
                    // Bidder pays a tenth of the gap above the waterfall price
                    val settlement = (cpmValue - fillCpm) * 0.1 + fillCpm
                    biddingManager.sendWinNotice(bestUnit, settlement)
                    return
                }
            }
        }
        // Reached when there is no bid, the bid is zero or less, or the bid does not beat the
        // fill. Bidders get a loss notice at the fill price.
        if (fillAgent != null) {
            val fillCpm = fillAgent.cpm
            if (Session.isDebugEnabled()) {
                val message = if (bestUnit != null) {
                    "Waterfall wins with price ${Session.formatForPrice.format(fillCpm)}, " +
                            "Bidding ${Session.formatForPrice.format(bestUnit.cpm)}"
                } else "Waterfall wins with price ${Session.formatForPrice.format(fillCpm)}"
                Log.d("CAS.AI", typeName + " " + message)
            }
            biddingManager.sendLossNotice(fillCpm, fillAgent.network)
            notifyLoaded()
        } else {
            if (Session.isDebugEnabled()) Log.d(
                "CAS.AI", typeName + " Bidding and Waterfall No Fill"
            )
            // With no fill, the highest error code among the waterfall agents is reported; if
            // there is none, code 3 is used.
            var maxError = 0
            for (unit in waterfallManager.getUnits()) {
                if (unit is MediationAgent && maxError < unit.errorCode)
                    maxError = unit.errorCode
            }
            if (maxError > 0) notifyRequestError(maxError)
            else notifyRequestError(3)
        }
    }

    /**
     * Status changes go first to the events handler and then to each status listener of the
     * manager.
     */
    fun notifyStatusChanged(unit: MediationUnit, status: Int) {
        eventsHandler?.onEvent(unit, status)
        manager?.onStatusChanged?.apply {
            var node = root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdStatusChanged(unit)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
    }

    /**
     * Raises the floor and never lowers it, so only the largest value seen in a round stays.
     */
    fun applyFloor(value: Double) {
        if (requestFloor < value) {
            requestFloor = value
            if (Session.isDebugEnabled()) Log.d(
                "CAS.AI", typeName + " Apply request floor "
                        + Session.formatForPrice.format(value)
            )
        }
    }

    /**
     * The replacement keeps the type, size, manager and events handler, but gets a fresh status
     * and fresh units. The old request is released afterwards, so callbacks that arrive late see a
     * null manager.
     */
    open fun withData(data: ManagerSettings, floors: FloatArray): MediationRequest {
        val newInstance = MediationRequest(adType, data, floors, adSize)
        newInstance.manager = manager
        newInstance.eventsHandler = eventsHandler
        if (requestStatus == STATUS_BLOCKED || CAS.settings.loadingMode != 5) {
            newInstance.load()
        }
        release()
        return newInstance
    }

    protected fun release() {
        retryJob?.cancel()
        retryJob = null
        manager = null
        biddingManager.reset()
        waterfallManager.release()
    }

    /**
     * With page content already present, an error is reported as a load. Otherwise a failure is
     * reported only from INITIAL, which stops repeats until clearFailure or a success.
     */
    open fun notifyRequestError(errorCode: Int) {
        val manager = manager ?: return
        if (manager.lastPageAdContent != null) {
            if (requestStatus != STATUS_LOADED && requestStatus != STATUS_BLOCKED) {
                requestStatus = STATUS_LOADED
                var node = manager.onAdLoadEvent.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdLoaded(adType)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    node = next
                }
            }
        } else if (requestStatus == STATUS_INITIAL) {
            requestStatus = STATUS_FAILED
            val message = AdsUtils.errorMessage(errorCode)
            var node = manager.onAdLoadEvent.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, message)
                } catch (e: Throwable) {
                    Log.e("CAS", "From event", e)
                }
                node = next
            }
        }
        val settings = CAS.settings
        if (settings.loadingMode == 5) {
            return
        }
        // There is no retry when loadingMode is 5 or when there are no units at all.
        if (waterfallManager.getUnits().isEmpty() && biddingManager.units.isEmpty()) {
            return
        }
        retryJob?.cancel()
        retryCount += 1
        // The backoff grows linearly: with a timeout of 10000, retries wait 1000, 2000 and then
        // 3000.
        val delay = AdsUtils.requestTimeout(settings) / 10 * retryCount
        if (Session.isDebugEnabled()) {
            Log.d("CAS.AI", "$typeName Wait of automatic request after $delay ms")
        }
        // The weak reference lets the posted retry do nothing if the request has already been
        // collected.
        val thisRequest = WeakReference(this)
        retryJob = CASHandler.post(delay) {
            val request = thisRequest.get()
            if (request != null) {
                if (Session.isDebugEnabled()) {
                    Log.d("CAS.AI", "${request.typeName} Automatic request retry ${request.retryCount}")
                }
                request.retryAutomatic()
            }
        }
    }

    /**
     * A bid is preferred when its price beats the fill; with no fill, -1.0 is used as the fill
     * price. The taken bid agent is reinitialized under biddingManager and detached from its unit.
     * A waterfall agent is removed only when asked.
     */
    fun takeAgent(removeFromWaterfall: Boolean): MediationAgent? {
        val fillAgent = waterfallManager.getAgent()
        val bidUnit = biddingManager.getShowableUnit()
        if (bidUnit != null && (fillAgent?.cpm
                ?: -1.0) < bidUnit.cpm
        ) {
            val bidAgent = bidUnit.agent
            if (bidAgent != null) {
                bidAgent.let {
                    bidUnit.initAgent(it, biddingManager)
                }
                bidUnit.resetBid()
                bidUnit.agent = null
                return bidAgent
            }
        }
        if (fillAgent != null) {
            if (removeFromWaterfall) waterfallManager.removeAgent(fillAgent)
            return fillAgent
        }
        return null
    }

    /**
     * Some bidding units report a network under another name, so those two names are mapped before
     * the comparison.
     */
    private fun isNetworkInUse(clonedList: List<MediationUnit>, networkName: String): Boolean {
        val name = when (networkName) {
            "AppLovin" -> "MAX"
            "DTExchange" -> "FairBid"
            else -> networkName
        }
        for (existingUnit in clonedList) {
            if (existingUnit.network == name) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val STATUS_INITIAL = 0
        private const val STATUS_FAILED = 2
        private const val STATUS_ERROR = 3
        private const val STATUS_LOADED = 1
        private const val STATUS_BLOCKED = 4
    }

}
