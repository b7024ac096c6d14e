/*
 * Logs the message followed by the error's text as an error, with the stack trace of cause.
 */
package com.velvovik.internal

import android.util.Log

object ErrorLogger {
    fun logError(error: Throwable, message: String, tag: String, cause: Throwable) {
        Log.e(tag, message + error, cause)
    }
}
