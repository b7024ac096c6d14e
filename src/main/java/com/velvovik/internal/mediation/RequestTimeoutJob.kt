/*
 * Provides a request timeout that can be posted and holds its unit through a weak reference.
 * startRequest begins the unit's request and posts this job with the configured timeout. When the
 * job runs, it calls onRequestTimeout on the unit, unless cancel has already cleared the
 * reference.
 */
package com.velvovik.internal.mediation

import android.os.Handler
import com.velvovik.internal.AdsUtils
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference

open class RequestTimeoutJob : CASJob {
    private var timeoutRef: WeakReference<MediationUnit?>? = null
    private var timeoutHandler: Handler? = null

    final override fun getThread(): Handler? {
        return timeoutHandler
    }

    final override fun setThread(thread: Handler?) {
        timeoutHandler = thread
    }

    /**
     * The job counts as active only while its unit is still reachable and neither run nor cancel
     * has cleared it.
     */
    final override fun isActive(): Boolean {
        return timeoutRef?.get() != null
    }

    final override fun run() {
        timeoutHandler = null
        timeoutRef?.get()?.onRequestTimeout()
        timeoutRef = null
    }

    final override fun cancel() {
        timeoutRef = null
        timeoutHandler?.removeCallbacks(this)
        timeoutHandler = null
    }

    fun startRequest(unit: MediationUnit) {
        unit.beginRequest()
        timeoutRef = WeakReference(unit)
        val timeout = AdsUtils.requestTimeout(CAS.settings)
        CASHandler.post(timeout, this)
    }

    /**
     * True when no unit is tracked or when the tracked unit is the given one.
     */
    fun isCurrentUnit(unit: MediationUnit): Boolean {
        return timeoutRef?.get().let { it == null || it == unit }
    }
}
