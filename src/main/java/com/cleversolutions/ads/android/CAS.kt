package com.cleversolutions.ads.android

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.ManagerBuilderImpl

/**
 * Entry point: `CAS.buildManager().withManagerId(id).initialize(activity)`.
 */
object CAS {
    /** The last manager built. */
    @Volatile
    var manager: MediationManager? = null

    /** Made at once, so settings can be changed before any manager exists. */
    val settings: AdsSettings = AdsSettingsImpl()

    val targetingOptions = TargetingOptions()

    fun getSDKVersion(): String = "1.0"

    fun buildManager() = ManagerBuilderImpl()
}
