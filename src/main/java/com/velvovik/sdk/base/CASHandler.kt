package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.velvovik.internal.services.SdkState
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The library's threads: one background thread "CAS" for its own work, and the main thread.
 */
object CASHandler {
    /**
     * The thread starts when the object is first used. All of its tasks run one at a time, in
     * posting order.
     */
    private val thread = HandlerThread("CAS").apply { start() }
    private val handler = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }

    /**
     * Runs [task] on the CAS thread after [delay] ms. A [CASJob] is returned as it is; any other
     * task is wrapped in a job that is active while pending.
     */
    fun post(delay: Long, task: Runnable): CASJob {
        // A CASJob is posted as it is, so its own cancel and isActive apply.
        val job = task as? CASJob ?: DelayedJob(task)
        job.setThread(handler)
        handler.postDelayed(job, delay)
        return job
    }

    /** Runs [task] at once when already on the CAS thread, else posts it there. */
    fun runOnCASThread(task: Runnable) {
        // Run inline, the task runs ahead of tasks already queued on the CAS thread.
        if (Looper.myLooper() == thread.looper) task.run() else handler.post(task)
    }

    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun main(delay: Long, task: Runnable) {
        mainHandler.postDelayed(task, delay)
    }

    /**
     * Runs [task] on the main thread after [delay] ms and waits for its result (at once when
     * already on main with no delay). After one second more the wait gives up with null, while
     * the task still runs on main.
     */
    fun <T> awaitMain(delay: Long, task: Callable<T>): T? {
        if (delay <= 0 && Looper.myLooper() == Looper.getMainLooper()) return task.call()
        val future = FutureTask(task)
        mainHandler.postDelayed(future, delay)
        return try {
            // An exception from the task reaches the caller wrapped in ExecutionException; only a
            // timeout gives null.
            future.get(delay + 1000, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            null
        }
    }

    fun isNetworkConnected(): Boolean = SdkState.getConnectivity().isConnected

    private class DelayedJob(private val task: Runnable) : CASJob {
        @Volatile
        private var handler: Handler? = null

        override fun run() {
            // Cleared before running, so isActive is false during the run and a cancel from inside
            // the task does nothing.
            handler = null
            task.run()
        }

        override fun isActive(): Boolean = handler != null

        override fun cancel() {
            // The job is removed from the queue before the handler is cleared; after that,
            // isActive is false.
            handler?.removeCallbacks(this)
            handler = null
        }

        override fun getThread(): Handler? = handler

        override fun setThread(thread: Handler?) {
            handler = thread
        }
    }
}
