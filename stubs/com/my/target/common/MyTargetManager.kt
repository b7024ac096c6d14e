// Stand-in for the myTarget SDK (init, privacy flags and bidder token): the token is computed from
// the app package, null before initSdk.
package com.my.target.common

import android.content.Context

object MyTargetManager {
    private var initialized = false

    @JvmStatic
    fun initSdk(context: Context) {
        initialized = true
    }

    @JvmStatic
    fun getBidderToken(context: Context): String? =
        if (initialized) "mtt-" + Integer.toHexString((context.packageName + MyTargetPrivacy.userConsent).hashCode()) else null
}

object MyTargetPrivacy {
    @JvmStatic var userConsent: Boolean? = null
    @JvmStatic var ccpaUserConsent: Boolean? = null
    @JvmStatic var userAgeRestricted: Boolean? = null
}
