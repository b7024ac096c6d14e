// Stand-in for the IronSource SDK (holder of the activity full-screen ads show in; the stand-in shows
// nothing on screen, so it needs none).
package com.ironsource.environment

import android.app.Activity

class ContextProvider private constructor() {
    /**
     * Ignores the activity, unlike the real provider, which keeps it for showing ads.
     */
    fun updateActivity(activity: Activity) {}

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
