/*
 * Starts AdMob, AppLovin and Tapjoy with privacy arguments 2 and 1, then checks what each SDK
 * class received: consent denied, sale opted out, children audience. AppLovin also covers a
 * no-fill load through the unfilled hook.
 */
package com.velvovik

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinStub
import com.google.android.gms.ads.GmsStub
import com.tapjoy.TJStatus
import com.tapjoy.Tapjoy
import org.junit.Assert.assertEquals
import org.junit.Test

/** AdMob, AppLovin, Tapjoy from start (consent denied, sale opted out, children) to load and show. */
class NetworksCTest : AdTestBase() {
    private fun start(id: String, net: String, vararg keys: Pair<String, Any>) = startNetwork(id, net, 2, 1, *keys)

    @Test
    fun adMob() {
        showBanner(start("netc-admob", "AdMob", "bannerId" to "ca/netc"), "AdMob")
        // npa 1 asks AdMob for non-personalized ads and rdp 1 turns on restricted data processing;
        // npa is read as a string extra and rdp as an int.
        assertEquals(listOf("1", 1), GmsStub.lastExtras!!.run { listOf(getString("npa"), getInt("rdp")) })
    }

    @Test
    fun appLovinAndNoFill() {
        val m = start("netc-al", "AppLovin", "appId" to "k".repeat(86), "interId" to "z-inter", "rewardId" to "z-reward")
        showBanner(m, "AppLovin")
        assertEquals(mapOf("consent" to false, "doNotSell" to true, "ageRestricted" to true), AppLovinPrivacySettings.values)
        showFullscreen(m, "AppLovin")
        AppLovinStub.unfilled += "z-none"
        try {
            start("netc-al2", "AppLovin", "appId" to "k".repeat(86), "interId" to "z-none").loadInterstitial()
            waitFor("no fill") { "failed Interstitial: No Fill" in events }
        } finally {
            AppLovinStub.unfilled -= "z-none"
        }
    }

    @Test
    fun tapjoy() {
        showFullscreen(start("netc-tj", "Tapjoy", "appId" to "tj-app", "interId" to "p-inter", "rewardId" to "p-reward"), "Tapjoy")
        // The US privacy string 1YY- carries the opt-out of sale set by the CCPA argument.
        assertEquals(mapOf("gdpr" to TJStatus.FALSE, "consent" to TJStatus.FALSE, "belowConsentAge" to TJStatus.TRUE,
            "usPrivacy" to "1YY-"), Tapjoy.getPrivacyPolicy().values)
    }
}
