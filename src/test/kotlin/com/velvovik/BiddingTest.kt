/*
 * Checks how bidding networks and the waterfall settle an interstitial and which win and loss
 * notices are sent. Vungle bids come from AdService.prices and are reported as request paths,
 * which notices() filters. Pangle's bid comes from PAGSdk.price, and its notices are collected in
 * PAGSdk.notices. loadAndShow starts a manager, asserts that the first load event is "loaded",
 * shows the interstitial and returns the shown network. Worked prices in the comments come from
 * the values set in each test.
 */
package com.velvovik

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.velvovik.stub.AdService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class BiddingTest : AdTestBase() {
    /**
     * Unity is a plain waterfall unit; Pangle, and Vungle with a tag per test, are marked as
     * bidding.
     */
    private val unity = "Unity" to JSONObject().put("appId", "g1").put("interId", "u1")
    private val pangle = "Pangle" to JSONObject().put("appId", "p1").put("interId", "pint").put("bidding", true)
    private fun vungle(tag: String) = "Vungle" to JSONObject().put("appId", "v1").put("publisherId", "pub")
        .put("endPointId", "ep").put("interId", tag).put("bidding", true)

    /**
     * Pangle's price and notices are static, so they are restored after each test to the default
     * bid of 2.0 and an empty list.
     */
    @After
    fun resetHooks() {
        PAGSdk.price = 2.0
        PAGSdk.notices.clear()
    }

    /** Starts [id] in manual loading mode, loads an interstitial and returns the shown ad's network. */
    private fun loadAndShow(id: String): String {
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        val (manager, _) = startManager(id)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { events += "loaded" }
            override fun onAdFailedToLoad(type: AdType, error: String?) { events += "failed $error" }
        })
        manager.loadInterstitial()
        // The first event decides the load: anything other than "loaded", such as "failed …",
        // fails the assertion.
        waitFor("interstitial of $id") { events.isNotEmpty() }
        assertEquals("loaded", events.removeAt(0))
        // Stays empty until onShown gives the network, which is what the wait checks.
        var network = ""
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { network = ad.network }
        })
        waitFor("show of $id") { network.isNotEmpty() }
        return network
    }

    private fun notices() = AdService.requests.map { it.path }.filter { "/notice/" in it }

    @Test
    fun bestBidWinsAtClearingPriceAndLosersGetNotices() {
        // Vungle bids 20 and Pangle bids 12, with Unity as the waterfall.
        AdService.prices["vint"] = 20.0
        PAGSdk.price = 12.0
        writeSettings("bid1", vungle("vint"), pangle, unity)
        assertEquals("Vungle", loadAndShow("bid1"))
        // Second price: the other bid (12) is above the waterfall's settlement (8 + 12 / 10).
        assertEquals(listOf("/notice/win?tag=vint&price=12.0"), notices())
        // The losing Pangle bid is told the winning price of 20, together with the reason code and
        // the winning network.
        assertEquals(listOf("loss pint 20.0 102 vungle"), PAGSdk.notices)
    }

    @Test
    fun clearingPriceFollowsWaterfall() {
        // Over a waterfall fill (9): a tenth of the gap above it.
        AdService.prices["vcp1"] = 18.0
        writeSettings("bid2", vungle("vcp1"), "Unity" to JSONObject().put("appId", "g1").put("interId", "u2"))
        assertEquals("Vungle", loadAndShow("bid2"))
        // 9 + (18 − 9) / 10 = 9.9.
        assertEquals(listOf("/notice/win?tag=vcp1&price=9.9"), notices())
        AdService.requests.clear()
        // No waterfall: 80% of the bid.
        AdService.prices["vcp2"] = 5.0
        writeSettings("bid3", vungle("vcp2"))
        assertEquals("Vungle", loadAndShow("bid3"))
        assertEquals(listOf("/notice/win?tag=vcp2&price=4.0"), notices())
    }

    @Test
    fun waterfallFillsWithoutBidOrOverLowerBid() {
        // An unfilled Vungle bid leaves Unity to fill, and no notice is sent.
        AdService.unfilled += "vnb1"
        writeSettings("bid4", vungle("vnb1"), unity)
        assertEquals("Unity", loadAndShow("bid4"))
        assertEquals(emptyList<String>(), notices())
        // A lower bid loses to the waterfall (10) at its price.
        AdService.prices["vnb2"] = 5.0
        writeSettings("bid5", unity, vungle("vnb2"))
        assertEquals("Unity", loadAndShow("bid5"))
        // The losing bid is given the waterfall's price of 10.0 and reason 103.
        assertEquals(listOf("/notice/loss?tag=vnb2&price=10.0&reason=103"), notices())
    }
}
