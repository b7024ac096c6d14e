package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/** An app open ad of a network, made by [MediationAdapter.initAppOpenAd]. */
interface AppOpenAdAdapter {
    /**
     * Networks without app open ads return null from initAppOpenAd instead.
     */
    fun isAdAvailable(): Boolean
    fun loadAd(context: Context, waitForConsent: Boolean, callback: LoadAdCallback?)
    fun show(activity: Activity, callback: AdCallback?, immersiveMode: Boolean)
}
