package com.cleversolutions.ads

/**
 * An ad error by code. [message] is the one text table of the library's error codes.
 */
class AdError(val code: Int) {

    val message: String
        get() = when (code) {
            2 -> "Connection error"
            3 -> "No Fill"
            6 -> "Invalid configuration"
            CODE_NOT_READY -> "Ad are not ready"
            1002 -> "Manager is disabled or not initialized"
            else -> "Internal error"
        }

    companion object {
        /** No ad is ready: the load failed, the impression is done or the size changed. */
        const val CODE_NOT_READY = 1001
    }
}
