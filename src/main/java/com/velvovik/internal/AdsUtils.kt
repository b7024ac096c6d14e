package com.velvovik.internal

import android.view.View
import android.view.ViewGroup
import com.velvovik.internal.impl.MediationManagerImpl
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdsSettings

object AdsUtils {

    /**
     * The key for a live manager, the same key that getManagerKey gives for its id.
     */
    fun managerKey(manager: MediationManagerImpl): String {
        return getManagerKey(AdManagerId(manager.managerID))
    }

    /**
     * The key of the stored settings and, with ".json", the name of the bundled copy in assets.
     */
    fun getManagerKey(id: AdManagerId): String {
        // The id is appended as it is, with no separator.
        return "cas_settings" + id.managerId
    }

    fun errorMessage(code: Int): String {
        return AdError(code).message
    }

    /**
     * Request timeout in ms by loading mode: 0-1 fast, 2 optimal, 3-5 high performance.
     */
    fun requestTimeout(settings: AdsSettings): Long {
        // Any loadingMode outside 0-2 gets the longest timeout, not just 3-5.
        return when (settings.loadingMode) {
            0, 1 -> 5000L
            2 -> 10000L
            else -> 15000L
        }
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    fun detachFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }
}
