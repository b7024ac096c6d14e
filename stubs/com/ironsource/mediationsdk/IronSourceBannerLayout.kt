// Stand-in for the IronSource SDK (LevelPlay banner view and its size): a plain view; once on screen
// it hands one impression to every impression data listener, a tap reports a click.
package com.ironsource.mediationsdk

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener

class ISBannerSize(width: Int, height: Int)

class IronSourceBannerLayout internal constructor(activity: Activity) : FrameLayout(activity) {
    internal var listener: LevelPlayBannerListener? = null
    var isDestroyed = false
        internal set

    init {
        setOnClickListener { listener?.onAdClicked(null) }
        IronSourceStub.onScreen(this) {
            if (!isDestroyed) IronSource.impressionListeners.toList().forEach { it.onImpressionSuccess(ImpressionData()) }
        }
    }

    fun setLevelPlayBannerListener(listener: LevelPlayBannerListener) {
        this.listener = listener
    }
}
