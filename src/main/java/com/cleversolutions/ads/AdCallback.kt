package com.cleversolutions.ads

/**
 * Events of one fullscreen or banner ad show, on the main thread.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}

    fun onShowFailed(message: String) {}

    fun onClicked() {}

    /** The rewarded ad was watched to the end. */
    fun onComplete() {}

    fun onClosed() {}
}
