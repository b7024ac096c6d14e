// Stand-in for the myTarget SDK (interstitial loaded from a bid): show() reports display then dismiss.
package com.my.target.ads

import com.my.target.common.MyTargetStub

class InterstitialAd(private val slotId: Int) {
    interface InterstitialAdListener {
        fun onLoad(ad: InterstitialAd)
        fun onNoAd(reason: String, ad: InterstitialAd)
        fun onDisplay(ad: InterstitialAd)
        fun onClick(ad: InterstitialAd)
        fun onDismiss(ad: InterstitialAd)
    }

    var listener: InterstitialAdListener? = null
    private var loaded = false

    fun loadFromBid(bidId: String) {
        MyTargetStub.load(slotId, bidId, { listener?.onNoAd(it, this) }) {
            loaded = true
            listener?.onLoad(this)
        }
    }

    /**
     * Nothing is drawn: display and dismiss are posted together, whereas myTarget reports
     * dismissal when the user closes the ad.
     */
    fun show() {
        if (!loaded) return
        loaded = false
        MyTargetStub.post {
            listener?.onDisplay(this)
            listener?.onDismiss(this)
        }
    }

    fun destroy() {
        listener = null
    }
}
