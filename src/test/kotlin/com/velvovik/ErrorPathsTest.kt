/*
 * Covers failure paths: settings of the wrong shape, bids that fail or come back empty, a second
 * fullscreen show while one is on screen, and a banner refresh interval that is too short. Each
 * test prepares stubs through AdService or the settings file. It drives time with idle and reads
 * results from events or from the manager's internal bid data. Loading mode 5 with an interstitial
 * interval of 0 lets a test load and show without automatic loads or the interval getting in the
 * way.
 */
package com.velvovik

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.stub.AdService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ErrorPathsTest : AdTestBase() {
    @Test
    fun settingsOfWrongShapeCountAsNoConnectionUntilValid() {
        // "priorities" is a number here, which makes the settings invalid, and initialization
        // reports "No connection".
        File(settingsDir, "shape1.json").writeText("{\"countryCode\":\"US\",\"priorities\":5}")
        val configs = mutableListOf<InitialConfiguration>()
        CAS.buildManager().withManagerId("shape1").withInitListener { configs += it }.initialize(activity)
        waitFor("No connection") { configs.isNotEmpty() }
        assertEquals("No connection", configs[0].error)
        writeSettings("shape1", "Unity" to JSONObject().put("appId", "g"))
        // Each poll advances one second until the retried settings read the valid file and a
        // second init callback arrives with no error.
        waitFor("retried settings") { idle(1_000); configs.size == 2 }
        assertNull(configs[1].error)
    }

    @Test
    fun failedOrZeroBidsLeaveTheWaterfallToFill() {
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        AdService.prices["v500"] = Double.NaN // the exchange fails on it: HTTP 500
        // A zero price gives "No bid" instead of an error.
        AdService.prices["a0"] = 0.0
        writeSettings("bidfail1", "Vungle" to JSONObject().put("appId", "v1").put("publisherId", "pub")
            .put("endPointId", "ep").put("interId", "v500").put("bidding", true),
            "AdColony" to JSONObject().put("appId", "app").put("interId", "a0").put("bidding", true),
            "Unity" to JSONObject().put("appId", "g1").put("interId", "u-bidfail"))
        val manager = startManager("bidfail1").first
        recordLoads(manager)
        manager.loadInterstitial()
        waitFor("load") { events.isNotEmpty() }
        assertEquals(listOf("loaded Interstitial"), events)
        // The bid entries come in settings order: Vungle's HTTP 500 first, then AdColony's "No
        // bid".
        val bids = (manager as MediationInternalEvents).getData(AdType.Interstitial, true, null)!!
        assertEquals(listOf("java.io.IOException: HTTP 500", "No bid"), bids.map { it.error })
        manager.showInterstitial(activity, showCallback())
        waitFor("close") { "closed" in events }
        assertTrue(events.toString(), "shown Unity" in events)
        // Neither entry produced a bid, so no win or loss notice is sent.
        assertEquals(emptyList<String>(), AdService.requests.map { it.path }.filter { "/notice/" in it })
    }

    @Test
    fun secondFullscreenShowFailsWhileOneIsOnScreen() {
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        writeSettings("twice1", "Unity" to JSONObject().put("appId", "g").put("interId", "u-t1").put("rewardId", "u-t2"))
        val manager = startManager("twice1").first
        manager.loadInterstitial()
        manager.loadRewardedAd()
        waitFor("loads") { manager.isInterstitialReady && manager.isRewardedAdReady }
        // The rewarded show is asked for while the interstitial is on screen. It fails at once
        // with "Ad are not ready", which is why that failure comes before "shown Unity".
        manager.showInterstitial(activity, showCallback())
        manager.showRewardedAd(activity, showCallback())
        waitFor("close") { "closed" in events }
        assertEquals(listOf("show failed: Ad are not ready", "shown Unity", "paid", "closed"), events - "completed")
        // The failed show does not use up the rewarded ad, so it can be shown straight away after
        // the close.
        assertTrue(manager.isRewardedAdReady)
        events.clear()
        manager.showRewardedAd(activity, showCallback())
        waitFor("rewarded close") { "closed" in events }
        assertEquals(listOf("shown Unity", "paid", "completed", "closed"), events)
    }

    @Test
    fun bannerRefreshIntervalBelowSixStopsRefresh() {
        writeSettings("refresh1", "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig")
            .put("bannerId", "c-refresh1"))
        val manager = startManager("refresh1").first
        val banner = CASBannerView(activity, manager)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
        }
        banner.refreshInterval = 6
        activity.setContentView(banner)
        waitFor("load") { "loaded" in events }
        // Each poll advances one second, until the 6 s interval brings a second load.
        waitFor("refresh after 6 s") { idle(1000); events.size == 2 }
        banner.refreshInterval = 5
        // An interval below six is stored as 0, so twelve more seconds bring no further load.
        assertEquals(0, banner.refreshInterval)
        repeat(12) { idle(1000) }
        assertEquals(2, events.size)
        banner.destroy()
    }
}
