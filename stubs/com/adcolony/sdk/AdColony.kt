// Stand-in for AdColony SDK (entry point, zones, ad requests, signals): written from its callers.
// Test hook: `AdColony.unfilled += "zone"` leaves that zone unfilled.
package com.adcolony.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

object AdColony {
    @JvmField
    val unfilled = HashSet<String>()
    private var context: Context? = null
    private var appId = ""
    var appOptions: AdColonyAppOptions? = null
        private set
    private var rewardListener: AdColonyRewardListener? = null

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /** Returns false without an app id; the version stays empty until configured. */
    fun configure(context: Context, options: AdColonyAppOptions, appId: String): Boolean {
        if (appId.isEmpty()) return false
        this.context = context.applicationContext
        this.appId = appId
        appOptions = options
        return true
    }

    fun getSDKVersion(): String = if (context == null) "" else "4.8.0"

    /** Zones are set up on a dashboard, which the stand-in has not. */
    fun getZone(zoneId: String): AdColonyZone? = null

    fun setRewardListener(listener: AdColonyRewardListener) {
        rewardListener = listener
    }

    private fun fills(zoneId: String, options: AdColonyAdOptions) =
        context != null && zoneId.isNotEmpty() && zoneId !in unfilled && options.options["adm"] != ""

    fun requestInterstitial(zoneId: String, listener: AdColonyInterstitialListener, options: AdColonyAdOptions) =
        post {
            if (fills(zoneId, options)) listener.onRequestFilled(AdColonyInterstitial(zoneId, listener))
            else listener.onRequestNotFilled(AdColonyZone(zoneId, 0, zoneId.isNotEmpty()))
        }

    fun requestAdView(zoneId: String, listener: AdColonyAdViewListener, size: AdColonyAdSize, options: AdColonyAdOptions) =
        post {
            if (fills(zoneId, options)) listener.onRequestFilled(AdColonyAdView(context!!, zoneId, size, listener))
            else listener.onRequestNotFilled(AdColonyZone(zoneId, 1, zoneId.isNotEmpty()))
        }

    fun collectSignals(listener: AdColonySignalsListener) = post {
        if (context == null) listener.onFailure()
        else listener.onSuccess("adc1." + appId.hashCode().toUInt().toString(16))
    }

    /** The reward goes to the listener set for this show only. */
    internal fun reward() {
        rewardListener?.onReward(AdColonyReward())
        rewardListener = null
    }
}

class AdColonyAppOptions {
    val options = HashMap<String, Any>()

    fun setOption(key: String, value: Any) {
        options[key] = value
    }
}

class AdColonyAdOptions {
    internal val options = HashMap<String, String>()

    fun setOption(key: String, value: String) {
        options[key] = value
    }
}

class AdColonyAdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdColonyAdSize(320, 50)
        @JvmField val LEADERBOARD = AdColonyAdSize(728, 90)
        @JvmField val MEDIUM_RECTANGLE = AdColonyAdSize(300, 250)
    }
}

/** zoneType 1 is a banner zone. */
class AdColonyZone(val zoneID: String?, val zoneType: Int, val isValid: Boolean) {
    /**
     * Always false in this stub, whereas AdColony's zone reports whether the zone is rewarded.
     */
    val isRewarded = false
}

class AdColonyReward

interface AdColonyRewardListener {
    fun onReward(reward: AdColonyReward)
}

interface AdColonySignalsListener {
    fun onSuccess(signals: String?)
    fun onFailure()
}

abstract class AdColonyInterstitialListener {
    abstract fun onRequestFilled(ad: AdColonyInterstitial?)
    abstract fun onRequestNotFilled(zone: AdColonyZone?)
    abstract fun onOpened(ad: AdColonyInterstitial?)
    abstract fun onExpiring(ad: AdColonyInterstitial?)
    abstract fun onClicked(ad: AdColonyInterstitial?)
    abstract fun onLeftApplication(ad: AdColonyInterstitial?)
    abstract fun onClosed(ad: AdColonyInterstitial?)
}

class AdColonyInterstitial(val zoneID: String?, private val listener: AdColonyInterstitialListener) {
    /**
     * In this stub isExpired is always false and onExpiring is never called, whereas AdColony
     * interstitials do expire.
     */
    val isExpired = false
    private var used = false

    /** Shows once: opened, the reward if a listener is set, then closed. */
    fun show(): Boolean {
        if (used) return false
        used = true
        AdColony.post {
            listener.onOpened(this)
            AdColony.reward()
            listener.onClosed(this)
        }
        return true
    }

    fun destroy() {
        used = true
    }
}

abstract class AdColonyAdViewListener {
    abstract fun onRequestFilled(ad: AdColonyAdView?)
    abstract fun onRequestNotFilled(zone: AdColonyZone?)
    abstract fun onClicked(ad: AdColonyAdView)
}

/** A plain view of the requested size; a click on it reports onClicked. */
class AdColonyAdView(context: Context, val zoneId: String?, size: AdColonyAdSize, listener: AdColonyAdViewListener) :
    View(context) {
    init {
        val density = context.resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        setOnClickListener { listener.onClicked(this) }
    }

    fun destroy() {
        setOnClickListener(null)
    }
}
