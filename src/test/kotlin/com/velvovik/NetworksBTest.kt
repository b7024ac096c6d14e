package com.velvovik

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.unity3d.ads.UnityAds
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.stub.AdService
import com.vungle.warren.Vungle
import com.yandex.mobile.ads.common.MobileAds
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworksBTest : AdTestBase() {
    @After
    fun clearPrivacy() {
        CAS.settings.userConsent = 0
        CAS.settings.ccpaStatus = 0
        CAS.settings.taggedAudience = 0
    }

    /** A manager listing only [net]; its adapter is made anew, so it initializes with the privacy set here. */
    private fun start(id: String, net: String, keys: JSONObject): MediationManager {
        val adapters = AdapterRegistry::class.java.getDeclaredField("adapters").apply { isAccessible = true }
        (adapters.get(AdapterRegistry) as MutableMap<*, *>).remove(net)
        CAS.settings.userConsent = 1
        CAS.settings.ccpaStatus = 2
        CAS.settings.taggedAudience = 1
        CAS.settings.interstitialInterval = 0
        writeSettings(id, net to keys)
        return startManager(id).first.also { recordLoads(it) }
    }

    /** Consent given, sale not opted out, children audience. */
    private fun assertPrivacy(consent: Boolean?, doNotSell: Boolean?, children: Boolean?) =
        assertEquals(listOf(true, false, true), listOf(consent, doNotSell, children))

    /** Interstitial then rewarded of [m] load and show: shown by [net], paid, closed; rewarded completed. */
    private fun showFullscreen(m: MediationManager, net: String) {
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            events.clear()
            if (type == AdType.Interstitial) {
                m.loadInterstitial()
                waitFor("$net interstitial") { m.isInterstitialReady }
                m.showInterstitial(activity, showCallback())
            } else {
                m.loadRewardedAd()
                waitFor("$net rewarded") { m.isRewardedAdReady }
                m.showRewardedAd(activity, showCallback())
            }
            waitFor("$net $type closed") { "closed" in events }
            val expected = listOf("shown $net", "paid", "completed")
            assertTrue(events.toString(), events.containsAll(if (type == AdType.Rewarded) expected else expected.dropLast(1)))
        }
    }

    /** A code banner of [m] loads, is presented (paid) by [net] and, when [click], hears a click on the ad view. */
    private fun showBanner(m: MediationManager, net: String, click: Boolean = true) {
        events.clear()
        val banner = CASBannerView(activity, m)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "failed ${error.message}" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(banner)
        waitFor("$net banner presented") { idle(20); "presented $net" in events }
        if (click) {
            banner.getChildAt(0).performClick()
            waitFor("$net banner click") { "clicked" in events }
        }
        banner.destroy()
    }

    @Test
    fun pangle() {
        val keys = JSONObject().put("appId", "p-app").put("bannerId", "p-banner").put("interId", "p-inter")
            .put("rewardId", "p-reward")
        val m = start("netb-pangle", "Pangle", keys)
        showBanner(m, "Pangle")
        assertPrivacy(PAGSdk.gdprConsent, PAGSdk.doNotSell, PAGSdk.childDirected)
        showFullscreen(m, "Pangle")
        // Native banner bid client-side: the loaded ad's price wins and it hears the win.
        PAGSdk.notices.clear()
        showBanner(start("netb-pangle2", "Pangle", keys.put("native", true).put("bidding", true)), "Pangle")
        assertTrue(PAGSdk.notices.toString(), PAGSdk.notices.any { it.startsWith("win p-banner") })
    }

    @Test
    fun unity() {
        val m = start("netb-unity", "Unity", JSONObject().put("appId", "u-game").put("bannerId", "u-banner")
            .put("interId", "u-inter").put("rewardId", "u-reward"))
        showBanner(m, "Unity")
        assertPrivacy(UnityAds.gdprConsent, UnityAds.doNotSell, UnityAds.childDirected)
        showFullscreen(m, "Unity")
    }

    @Test
    fun vungle() {
        val keys = JSONObject().put("appId", "v-app").put("publisherId", "v-pub").put("endPointId", "v-ep")
            .put("bannerId", "v-banner").put("interId", "v-inter").put("rewardId", "v-reward")
        showFullscreen(start("netb-vungle", "Vungle", keys), "Vungle")
        assertPrivacy(Vungle.gdprConsent, Vungle.doNotSell, Vungle.childDirected)
        val bidding = start("netb-vungle2", "Vungle", keys.put("bidding", true))
        showBanner(bidding, "Vungle", click = false)
        showFullscreen(bidding, "Vungle")
        showBanner(start("netb-vungle3", "Vungle", keys.put("native", true)), "Vungle")
        for (tag in listOf("v-banner", "v-inter", "v-reward"))
            assertTrue(tag, AdService.requests.any { "rtb.ads.vungle.com/bid/t/v-ep" in it.path && tag in it.body })
    }

    @Test
    fun yandex() {
        val m = start("netb-yandex", "Yandex", JSONObject().put("bannerId", "y-banner").put("interId", "y-inter")
            .put("rewardId", "y-reward"))
        showFullscreen(m, "Yandex")
        assertPrivacy(MobileAds.userConsent, MobileAds.doNotSell, MobileAds.ageRestricted)
        showBanner(m, "Yandex")
        MobileAds.unfilled += "y-none"
        try {
            start("netb-yandex2", "Yandex", JSONObject().put("interId", "y-none")).loadInterstitial()
            waitFor("no fill") { "failed Interstitial: No Fill" in events }
        } finally {
            MobileAds.unfilled -= "y-none"
        }
    }
}
