// Stand-in for the myTarget SDK (shared behaviour and test hook): ads load from a won bid's id;
// `MyTargetStub.unfilled += slotId` leaves a slot unfilled, an empty bid id is a bad request.
package com.my.target.common

import android.os.Handler
import android.os.Looper
import android.view.View

object MyTargetStub {
    @JvmField val unfilled = HashSet<Int>()
    private val main = Handler(Looper.getMainLooper())

    fun post(action: () -> Unit) {
        main.post(action)
    }

    /** Posts the load of [slotId] from [bidId]: [loaded] when it fills, else [noAd] with the reason. */
    fun load(slotId: Int, bidId: String, noAd: (String) -> Unit, loaded: () -> Unit) {
        val reason = when {
            bidId.isEmpty() -> "Invalid request"
            slotId in unfilled -> "No ad"
            else -> null
        }
        post { if (reason == null) loaded() else noAd(reason) }
    }

    /** Reports the view's show once it is on screen, and its clicks. */
    fun track(view: View, show: () -> Unit, click: () -> Unit) {
        view.setOnClickListener { click() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                post(show)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}
