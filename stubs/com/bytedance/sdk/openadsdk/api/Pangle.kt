// Stand-in for the Pangle SDK (core; PAGSdk, PAGAd and the listeners inferred): init, client bidding,
// shared load and show. Test hooks: PAGSdk.unfilled += "slot" leaves a slot unfilled; PAGSdk.price
// is the bid price; PAGSdk.notices records win/loss calls.
package com.bytedance.sdk.openadsdk.api

import android.content.Context
import android.os.Handler
import android.os.Looper

interface PangleAd {
    val mediaExtraInfo: Map<String, Any?>?
}

interface PAGClientBidding {
    fun win(price: Double?)
    fun loss(price: Double?, reason: String?, bidder: String?)
}

interface PAGLoadListener<T> {
    fun onAdLoaded(ad: T?)
    fun onError(code: Int, message: String?)
}

interface PAGInteractionListener {
    fun onAdShowed()
    fun onAdDismissed()
}

object PAGSdk {
    const val ERROR_NO_FILL = 20001
    const val ERROR_BAD_REQUEST = 40000
    @JvmField val unfilled = HashSet<String>()
    @JvmField val notices = ArrayList<String>()
    @JvmField var price = 2.0
    var gdprConsent: Boolean? = null
    var doNotSell: Boolean? = null
    var childDirected: Boolean? = null
    lateinit var context: Context
    internal val main = Handler(Looper.getMainLooper())

    fun init(context: Context, appId: String, callback: (String?) -> Unit) {
        this.context = context.applicationContext
        main.post { callback(if (appId.isEmpty()) "App id is empty" else null) }
    }
}

open class PAGAd(val slot: String) : PangleAd, PAGClientBidding {
    override val mediaExtraInfo: Map<String, Any?> = mapOf("price" to PAGSdk.price, "creative_id" to "creative-$slot")
    internal var interaction: PAGInteractionListener? = null

    fun setAdInteractionListener(listener: PAGInteractionListener) {
        interaction = listener
    }

    /**
     * Only appended to PAGSdk.notices here, while Pangle reports the bid result to its ad server.
     */
    override fun win(price: Double?) {
        PAGSdk.notices += "win $slot $price"
    }

    override fun loss(price: Double?, reason: String?, bidder: String?) {
        PAGSdk.notices += "loss $slot $price $reason $bidder"
    }

    internal fun play(reward: () -> Unit = {}) = PAGSdk.main.post {
        interaction?.onAdShowed()
        reward()
        interaction?.onAdDismissed()
    }
}

/**
 * No request is sent: any non-empty slot that is not in PAGSdk.unfilled fills, unlike Pangle,
 * which fetches the ad from its servers.
 */
internal fun <T : PAGAd> pagLoad(ad: T, listener: PAGLoadListener<T>) = PAGSdk.main.post {
    when (ad.slot) {
        "" -> listener.onError(PAGSdk.ERROR_BAD_REQUEST, "Invalid slot id")
        in PAGSdk.unfilled -> listener.onError(PAGSdk.ERROR_NO_FILL, "No ad")
        else -> listener.onAdLoaded(ad)
    }
}
