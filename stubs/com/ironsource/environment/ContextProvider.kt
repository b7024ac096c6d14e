// Stand-in for the IronSource SDK (holder of the activity that full-screen ads show in; the stand-in
// shows nothing on screen, so it only keeps it).
package com.ironsource.environment

import android.app.Activity
import java.lang.ref.WeakReference

class ContextProvider private constructor() {
    private var activity: WeakReference<Activity>? = null

    fun updateActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
