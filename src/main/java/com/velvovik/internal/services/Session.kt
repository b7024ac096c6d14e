/*
 * Forwards the debug flag and the price formatter from SdkState.
 */
package com.velvovik.internal.services

object Session {
    fun isDebugEnabled() = SdkState.isDebugMode

    val formatForPrice
        get() = SdkState.priceFormat
}
