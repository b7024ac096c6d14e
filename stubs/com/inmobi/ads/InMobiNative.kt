// Stand-in for the InMobi SDK (native ad loaded from a bid response): fills unless InMobiStub says
// otherwise or the response is empty; a registered view reports the impression once on screen and
// a click on tap.
package com.inmobi.ads

import android.content.Context
import android.view.View
import com.inmobi.ads.listeners.NativeAdEventListener

class InMobiNative(context: Context, private val placementId: Long, private var listener: NativeAdEventListener?) {
    val adTitle: String get() = "InMobi native $placementId"
    val adDescription: String get() = "Native ad of placement $placementId"
    val adCtaText: String get() = "Open"

    fun load(response: String) {
        val status = if (response.isEmpty()) InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID)
        else InMobiStub.status(placementId)
        InMobiStub.post {
            if (status == null) listener?.onAdLoadSucceeded(this, InMobiStub.meta(placementId))
            else listener?.onAdLoadFailed(this, status)
        }
    }

    fun registerView(view: View) {
        InMobiStub.track(view, { listener?.onAdImpression(this) }, { listener?.onAdClicked(this) })
    }

    fun destroy() {
        listener = null
    }
}
