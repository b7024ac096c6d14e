// Stand-in for the InMobi SDK (banner view, bid flow only): preload fetches the bid, load fills a
// plain view; a tap reports a click.
package com.inmobi.ads

import android.content.Context
import android.widget.FrameLayout
import com.inmobi.ads.listeners.BannerAdEventListener

class InMobiBanner(context: Context, private val placementId: Long) : FrameLayout(context) {
    private var listener: BannerAdEventListener? = null

    val preloadManager = PreloadManager(placementId, { status ->
        if (status == null) listener?.onAdFetchSuccessful(this, InMobiStub.meta(placementId))
        else listener?.onAdFetchFailed(this, status)
    }) { status ->
        InMobiStub.post {
            if (status == null) listener?.onAdLoadSucceeded(this, InMobiStub.meta(placementId))
            else listener?.onAdLoadFailed(this, status)
        }
    }

    init {
        setOnClickListener { listener?.onAdClicked(this, emptyMap()) }
    }

    fun setListener(listener: BannerAdEventListener) {
        this.listener = listener
    }

    /**
     * Extras are dropped in this stub; the real SDK sends them with the ad request.
     */
    fun setExtras(extras: Map<String, String>) {}

    fun destroy() {
        listener = null
    }
}
