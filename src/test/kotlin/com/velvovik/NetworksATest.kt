/*
 * Runs six networks through the shared startNetwork, showBanner and showFullscreen helpers, then
 * reads the privacy values the adapter passed to that network's SDK class. Every manager here
 * starts with the privacy arguments 1 and 1. The asserts read these as consent given, sale opted
 * out and a children audience. Some tests start a second manager with bidding or native keys.
 * No-fill cases add a placement to a stub's unfilled set and remove it in a finally block, so
 * later loads fill normally.
 */
package com.velvovik

import com.adcolony.sdk.AdColony
import com.chartboost.sdk.Chartboost
import com.cleversolutions.ads.AdType.Interstitial
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.ads.InMobiStub
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.my.target.common.MyTargetPrivacy
import com.velvovik.stub.AdService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each network from start (privacy flags: consent, CCPA opt-out, children) to load and show. */
class NetworksATest : AdTestBase() {
    /**
     * Fixes both privacy arguments at 1 for every network in this class; NetworksBTest passes 1, 2
     * and NetworksCTest passes 2, 1.
     */
    private fun start(id: String, net: String, vararg keys: Pair<String, Any>) = startNetwork(id, net, 1, 1, *keys)

    @Test
    fun adColony() {
        val m = start("netA-adc", "AdColony", "appId" to "app", "bannerId" to "zb", "interId" to "zi", "rewardId" to "zr")
        showBanner(m, "AdColony")
        // AdColony keeps the options given to configure, so this reads what the adapter passed:
        // GDPR consent, CCPA opt-out and COPPA are all true.
        assertEquals(mapOf("gdpr_consent" to true, "ccpa_opt_out" to true, "coppa" to true), AdColony.appOptions!!.options)
        showFullscreen(m, "AdColony")
        val bid = start("netA-adc-bid", "AdColony", "appId" to "app", "interId" to "zbid", "bidding" to true)
        showFullscreen(bid, "AdColony", listOf(Interstitial))
        // With bidding on, the won bid is reported to the test ad service as a win notice for the
        // zone zbid.
        assertTrue(AdService.requests.any { it.path.contains("/notice/win?tag=zbid") })
    }

    @Test
    fun chartboost() {
        // Chartboost's consents persist across tests, so they are cleared before this start
        // records its own.
        Chartboost.consents.clear()
        val m = start("netA-cb", "Chartboost", "appId" to "app", "appSignature" to "sig",
            "bannerId" to "lb", "interId" to "li", "rewardId" to "lr")
        showBanner(m, "Chartboost")
        assertEquals(mapOf("GDPR" to true, "CCPA" to false, "COPPA" to true), Chartboost.consents)
        showFullscreen(m, "Chartboost")
    }

    @Test
    fun dtExchangeAndNoFill() {
        InneractiveAdManager.unfilled += "si"
        // The manager is kept after the no-fill load; once si has left the unfilled set, the same
        // manager shows a fullscreen ad below.
        val m = try {
            start("netA-dt", "DTExchange", "appId" to "app", "interId" to "si", "rewardId" to "sr").also {
                it.loadInterstitial()
                waitFor("no fill") { "failed Interstitial: No Fill" in events }
            }
        } finally {
            InneractiveAdManager.unfilled -= "si"
        }
        assertEquals(true, InneractiveAdManager.gdprConsent)
        // 1YY- is the IAB US privacy string: version 1, notice given, opted out of sale, LSPA not
        // stated.
        assertEquals("1YY-", InneractiveAdManager.usPrivacy)
        showFullscreen(m, "DTExchange")
    }

    @Test
    fun inMobi() {
        InMobiSdk.consent = null
        // Placement 72 is in the stub's rewarded set only while this start and show run; the
        // finally block removes it even if they fail.
        InMobiStub.rewarded += 72L
        try {
            showFullscreen(start("netA-im", "InMobi", "accountId" to "acc", "interId" to 71L, "rewardId" to 72L), "InMobi")
        } finally {
            InMobiStub.rewarded -= 72L
        }
        assertEquals("{\"gdpr_consent\":true}", InMobiSdk.consent) // the adapter passes no CCPA/COPPA flag
        showBanner(start("netA-im-bid", "InMobi", "accountId" to "acc", "bannerId" to 73L, "bidding" to true), "InMobi")
        showBanner(start("netA-im-nat", "InMobi", "accountId" to "acc", "bannerId" to 74L, "bidding" to true,
            "native" to true), "InMobi")
    }

    @Test
    fun ironSource() {
        // Both values are reset first, so the asserts below see only what this start set.
        IronSource.lastConsent = null
        IronSource.metaData.clear()
        val m = start("netA-is", "IronSource", "appKey" to "key", "bannerId" to "ib", "interId" to "ii", "rewardId" to "ir")
        showBanner(m, "IronSource")
        assertEquals(true, IronSource.lastConsent)
        assertEquals(mapOf("do_not_sell" to "true", "is_child_directed" to "true"), IronSource.metaData)
        showFullscreen(m, "IronSource")
        showBanner(start("netA-is-lp", "IronSource", "appKey" to "key", "bannerId" to "ib", "levelPlay" to true), "IronSource")
    }

    @Test
    fun myTarget() {
        val m = start("netA-mt", "MyTarget", "appID" to "app", "sspId" to "ssp", "bannerId" to 81, "interId" to 82, "rewardId" to 83)
        showBanner(m, "MyTarget")
        // MyTarget's CCPA value is a consent to sale, so the opt-out reads as false here.
        assertEquals(listOf(true, false, true),
            listOf(MyTargetPrivacy.userConsent, MyTargetPrivacy.ccpaUserConsent, MyTargetPrivacy.userAgeRestricted))
        showFullscreen(m, "MyTarget")
        showBanner(start("netA-mt-nat", "MyTarget", "appID" to "app", "bannerId" to 84, "native" to true), "MyTarget")
    }
}
