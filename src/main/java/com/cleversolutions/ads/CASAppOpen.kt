package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.velvovik.internal.impl.AppOpenAdImpl

/**
 * An app open ad of a manager, served by the AdMob adapter.
 */
interface CASAppOpen {
    var contentCallback: AdCallback?

    fun getManagerId(): String

    fun isAdAvailable(): Boolean

    fun loadAd(context: Context, waitForConsent: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity)

    fun setImmersiveMode(value: Boolean)

    companion object {
        @JvmStatic
        fun create(managerId: String): CASAppOpen = AppOpenAdImpl(managerId)

        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen = AppOpenAdImpl(manager)
    }
}
