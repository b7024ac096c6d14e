// Stand-in for the myTarget SDK (rewarded ad loaded from a bid): show() reports display, reward, then dismiss.
package com.my.target.ads

import com.my.target.common.MyTargetStub

class RewardedAd(private val slotId: Int) {
    interface RewardedAdListener {
        fun onLoad(ad: RewardedAd)
        fun onNoAd(reason: String, ad: RewardedAd)
        fun onDisplay(ad: RewardedAd)
        fun onReward(ad: RewardedAd)
        fun onClick(ad: RewardedAd)
        fun onDismiss(ad: RewardedAd)
    }

    var listener: RewardedAdListener? = null
    private var loaded = false

    fun loadFromBid(bidId: String) {
        MyTargetStub.load(slotId, bidId, { listener?.onNoAd(it, this) }) {
            loaded = true
            listener?.onLoad(this)
        }
    }

    /**
     * Nothing is drawn: display, reward and dismiss are posted together, whereas in myTarget they
     * follow viewing and closing.
     */
    fun show() {
        if (!loaded) return
        loaded = false
        MyTargetStub.post {
            listener?.onDisplay(this)
            listener?.onReward(this)
            listener?.onDismiss(this)
        }
    }

    fun destroy() {
        listener = null
    }
}
