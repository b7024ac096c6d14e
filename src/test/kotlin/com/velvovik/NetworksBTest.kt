/*
 * Runs Pangle, Unity, Vungle and Yandex through start and banner and fullscreen shows with privacy
 * arguments 1 and 2. Each test checks these as consent given, sale not opted out and a children
 * audience. Extra managers with bidding or native keys cover client-side bids, and their win
 * notices or bid requests are then looked for in the stub logs. Yandex also covers a no-fill load,
 * with its placement in the unfilled set only inside a try block.
 */
package com.velvovik

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.unity3d.ads.UnityAds
import com.velvovik.stub.AdService
import com.vungle.warren.Vungle
import com.yandex.mobile.ads.common.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworksBTest : AdTestBase() {
    /** Consent given, sale not opted out, children audience. */
    private fun start(id: String, net: String, vararg keys: Pair<String, Any>) = startNetwork(id, net, 1, 2, *keys)

    /**
     * Puts the three flags in one list so a failure shows all of them; a flag the adapter never
     * set stays null and fails the check.
     */
    private fun assertPrivacy(consent: Boolean?, doNotSell: Boolean?, children: Boolean?) =
        assertEquals(listOf(true, false, true), listOf(consent, doNotSell, children))

    @Test
    fun pangle() {
        val keys = arrayOf("appId" to "p-app", "bannerId" to "p-banner", "interId" to "p-inter", "rewardId" to "p-reward")
        val m = start("netb-pangle", "Pangle", *keys)
        showBanner(m, "Pangle")
        assertPrivacy(PAGSdk.gdprConsent, PAGSdk.doNotSell, PAGSdk.childDirected)
        showFullscreen(m, "Pangle")
        // Native banner bid client-side: the loaded ad's price wins and it hears the win.
        PAGSdk.notices.clear()
        // The shared keys are spread first and the extra pairs follow, so the same ids are reused
        // with native and bidding on.
        showBanner(start("netb-pangle2", "Pangle", *keys, "native" to true, "bidding" to true), "Pangle")
        assertTrue(PAGSdk.notices.toString(), PAGSdk.notices.any { it.startsWith("win p-banner") })
    }

    @Test
    fun unity() {
        val m = start("netb-unity", "Unity", "appId" to "u-game", "bannerId" to "u-banner", "interId" to "u-inter",
            "rewardId" to "u-reward")
        showBanner(m, "Unity")
        assertPrivacy(UnityAds.gdprConsent, UnityAds.doNotSell, UnityAds.childDirected)
        showFullscreen(m, "Unity")
    }

    @Test
    fun vungle() {
        val keys = arrayOf("appId" to "v-app", "publisherId" to "v-pub", "endPointId" to "v-ep", "bannerId" to "v-banner",
            "interId" to "v-inter", "rewardId" to "v-reward")
        showFullscreen(start("netb-vungle", "Vungle", *keys), "Vungle")
        assertPrivacy(Vungle.gdprConsent, Vungle.doNotSell, Vungle.childDirected)
        val bidding = start("netb-vungle2", "Vungle", *keys, "bidding" to true)
        showBanner(bidding, "Vungle")
        showFullscreen(bidding, "Vungle")
        showBanner(start("netb-vungle3", "Vungle", *keys, "bidding" to true, "native" to true), "Vungle")
        // Each placement id must appear in the body of some request to the bid endpoint, whose
        // path carries the endPointId v-ep.
        for (tag in listOf("v-banner", "v-inter", "v-reward"))
            assertTrue(tag, AdService.requests.any { "rtb.ads.vungle.com/bid/t/v-ep" in it.path && tag in it.body })
    }

    @Test
    fun yandex() {
        val m = start("netb-yandex", "Yandex", "bannerId" to "y-banner", "interId" to "y-inter", "rewardId" to "y-reward")
        showFullscreen(m, "Yandex")
        assertPrivacy(MobileAds.userConsent, MobileAds.doNotSell, MobileAds.ageRestricted)
        showBanner(m, "Yandex")
        MobileAds.unfilled += "y-none"
        try {
            start("netb-yandex2", "Yandex", "interId" to "y-none").loadInterstitial()
            waitFor("no fill") { "failed Interstitial: No Fill" in events }
        } finally {
            MobileAds.unfilled -= "y-none"
        }
    }
}
