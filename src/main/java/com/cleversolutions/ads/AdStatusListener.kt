package com.cleversolutions.ads

fun interface AdStatusListener {
    fun onAdStatusChanged(ad: AdStatusHandler)
}
