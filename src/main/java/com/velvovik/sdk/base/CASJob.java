package com.velvovik.sdk.base;

import android.os.Handler;

/** A task posted with a delay: active while pending, cancel removes it from its thread. */
public interface CASJob extends Runnable {
    boolean isActive();

    void cancel();

    Handler getThread();

    /**
     * CASHandler.post calls this before it queues the job.
     */
    void setThread(Handler thread);
}
