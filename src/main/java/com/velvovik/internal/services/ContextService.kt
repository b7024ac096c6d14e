/*
 * Tracks the application context and the foreground Activity for the SDK and detects returns from
 * the background. init must run first: it keeps the application context, counts an Activity passed
 * in as started and registers the lifecycle callbacks. Start and stop callbacks maintain the set
 * of started activities; when it empties the app counts as in the background, and the next first
 * start hands that Activity to SdkState.owner. Create and resume refresh the current Activity,
 * while destroy clears it and tells the consent presenter.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The application context and the current Activity (held weakly), kept up to date by the
 * Activity lifecycle callbacks. The app coming back to the foreground triggers app-return ads.
 */
class ContextService : Application.ActivityLifecycleCallbacks {
    private lateinit var appContext: Context
    @Volatile
    private var current: WeakReference<Activity>? = null
    /** Identities of the started activities; the one given at init counts as started. */
    private val started = HashSet<Int>()
    private var wasInBackground = false

    @get:JvmName("contextValue")
    val context: Context
        get() = appContext

    fun getContext(): Context = appContext

    @get:JvmName("activityOrNullValue")
    val activityOrNull: Activity?
        get() = getActivityOrNull()

    fun getActivityOrNull(): Activity? = current?.get()

    /**
     * Throws instead of returning null, for callers that cannot go on without an Activity.
     */
    val activity: Activity
        get() = getActivityOrNull() ?: throw IllegalStateException("No Activity in the foreground")

    val isConnected: Boolean
        get() = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo?.isConnected == true

    fun init(context: Context) {
        appContext = context.applicationContext
        started.clear()
        if (context is Activity) {
            setActivity(context)
            started.add(System.identityHashCode(context))
        }
        (appContext as Application).registerActivityLifecycleCallbacks(this)
    }

    fun setActivity(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        setActivity(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        // Only the first start after the set emptied counts: e.g. stopping A empties the set and
        // sets the flag, then starting B makes the size 1 and fires onAppReturn once; a second
        // start, or a start with no background before it, fires nothing.
        if (started.add(System.identityHashCode(activity)) && started.size == 1 && wasInBackground) {
            wasInBackground = false
            SdkState.owner?.onAppReturn(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        SdkState.updateUiContext(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (started.remove(System.identityHashCode(activity)) && started.isEmpty()) wasInBackground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() == activity) current = null
        SdkState.consentController().presenter?.onActivityClosed(activity)
    }
}
