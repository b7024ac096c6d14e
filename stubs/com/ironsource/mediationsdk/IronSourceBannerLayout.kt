// Stand-in for the IronSource SDK (LevelPlay banner view and its size): a plain view; once on screen
// it hands one impression to every impression data listener, a tap reports a click.
package com.ironsource.mediationsdk

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

class ISBannerSize(val width: Int, val height: Int)

class IronSourceBannerLayout internal constructor(activity: Activity) : FrameLayout(activity) {
    internal var listener: LevelPlayBannerListener? = null
    var isDestroyed = false
        internal set

    init {
        setOnClickListener { listener?.onAdClicked(null) }
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                IronSourceStub.post {
                    if (!isDestroyed) IronSource.impressionListeners.toList().forEach { it.onImpressionSuccess(ImpressionData()) }
                }
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener) {
        this.listener = listener
    }
}
