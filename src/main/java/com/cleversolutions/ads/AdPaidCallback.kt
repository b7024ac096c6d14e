package com.cleversolutions.ads

/**
 * An [AdCallback] that also hears of each paid impression.
 */
interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
