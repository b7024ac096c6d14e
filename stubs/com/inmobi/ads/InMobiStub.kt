// Stand-in for the InMobi SDK (shared behaviour and test hook): a test leaves a placement unfilled
// with `InMobiStub.unfilled += placement`; a placement <= 0 is a bad request. Interstitials of
// placements in `InMobiStub.rewarded` unlock rewards on show.
package com.inmobi.ads

import android.os.Handler
import android.os.Looper
import android.view.View
import org.json.JSONObject

object InMobiStub {
    @JvmField val unfilled = HashSet<Long>()
    @JvmField val rewarded = HashSet<Long>()
    private val main = Handler(Looper.getMainLooper())

    internal fun post(action: () -> Unit) {
        main.post(action)
    }

    internal fun status(placement: Long) = when {
        placement <= 0 -> InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.REQUEST_INVALID)
        placement in unfilled -> InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL)
        else -> null
    }

    internal fun meta(placement: Long) = AdMetaInfo("imc-$placement", JSONObject(), 1.0)

    /** Reports the impression once the view is on screen, and its clicks. */
    internal fun track(view: View, impression: () -> Unit, click: () -> Unit) {
        view.setOnClickListener { click() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                post(impression)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}
