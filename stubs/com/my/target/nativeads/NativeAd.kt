// Stand-in for the myTarget SDK (native ad loaded from a bid): its assets name the slot; a
// registered view reports the show once on screen and a click on tap.
package com.my.target.nativeads

import android.view.View
import com.my.target.common.MyTargetStub

class NativeAd(private val slotId: Int) {
    interface NativeAdListener {
        fun onLoad(ad: NativeAd)
        fun onNoAd(reason: String, ad: NativeAd)
        fun onShow(ad: NativeAd)
        fun onClick(ad: NativeAd)
    }

    var listener: NativeAdListener? = null
    val title: String get() = "myTarget native $slotId"
    val description: String get() = "Native ad of slot $slotId"
    val ctaText: String get() = "Open"

    fun loadFromBid(bidId: String) {
        MyTargetStub.load(slotId, bidId, { listener?.onNoAd(it, this) }) { listener?.onLoad(this) }
    }

    fun registerView(view: View) {
        MyTargetStub.track(view, { listener?.onShow(this) }, { listener?.onClick(this) })
    }

    fun destroy() {
        listener = null
    }
}
