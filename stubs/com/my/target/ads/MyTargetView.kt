// Stand-in for the myTarget SDK (banner view loaded from a bid): a plain view that reports its show
// once on screen and a click on tap.
package com.my.target.ads

import android.content.Context
import android.widget.FrameLayout
import com.my.target.common.MyTargetStub

class MyTargetView(context: Context, private val slotId: Int) : FrameLayout(context) {
    interface MyTargetViewListener {
        fun onLoad(view: MyTargetView)
        fun onNoAd(reason: String, view: MyTargetView)
        fun onShow(view: MyTargetView)
        fun onClick(view: MyTargetView)
    }

    var listener: MyTargetViewListener? = null

    init {
        MyTargetStub.track(this, { listener?.onShow(this) }, { listener?.onClick(this) })
    }

    fun loadFromBid(bidId: String) {
        MyTargetStub.load(slotId, bidId, { listener?.onNoAd(it, this) }) { listener?.onLoad(this) }
    }

    fun destroy() {
        listener = null
    }
}
