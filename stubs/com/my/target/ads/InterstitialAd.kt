// Stand-in for the myTarget SDK (interstitial loaded from a bid): show() reports display then
// dismiss. Test hook: see MyTargetStub.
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
        val reason = MyTargetStub.noAdReason(slotId, bidId)
        MyTargetStub.post {
            loaded = reason == null
            if (reason == null) listener?.onLoad(this) else listener?.onNoAd(reason, this)
        }
    }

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
