package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdError)
}
