package com.velvovik.internal.services

import android.app.Activity
import android.view.Gravity
import com.velvovik.internal.content.ContentHelper
import com.velvovik.internal.impl.MediationManagerImpl
import com.cleversolutions.ads.AdCallback
import java.lang.ref.WeakReference

/**
 * Shows an interstitial when the app returns to the foreground, unless skipped once.
 */
class ManagerOwner(manager: MediationManagerImpl, private val callback: AdCallback) {
    /**
     * Held weakly, so the owner never keeps the manager alive; once it is collected, returns show
     * nothing.
     */
    private val ref = WeakReference(manager)

    @Volatile
    private var skipNext = false

    val manager: MediationManagerImpl?
        get() = ref.get()

    fun skipNextAds() {
        skipNext = true
    }

    fun onAppReturn(activity: Activity) {
        // A skip covers exactly one return and is then cleared.
        if (skipNext) {
            skipNext = false
            return
        }
        // Back from the ad's own Activity
        if (ContentHelper.getCurrentContent() != null) return
        manager?.showFullscreen(Gravity.NO_GRAVITY, activity, callback)
    }
}
