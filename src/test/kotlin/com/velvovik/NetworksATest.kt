package com.velvovik

import com.adcolony.sdk.AdColony
import com.chartboost.sdk.Chartboost
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdType.Interstitial
import com.cleversolutions.ads.AdType.Rewarded
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.ads.InMobiStub
import com.my.target.common.MyTargetPrivacy
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.mediation.MediationAdapter
import com.velvovik.stub.AdService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each network from start (privacy flags: consent, CCPA opt-out, children) to load and show. */
class NetworksATest : AdTestBase() {
    @After
    fun clearPrivacy() {
        CAS.settings.userConsent = 0
        CAS.settings.ccpaStatus = 0
        CAS.settings.taggedAudience = 0
        CAS.settings.loadingMode = 2
        InMobiStub.rewarded -= 72L
    }

    /** Starts [id] (manual loading) with [net] alone; its adapter initializes anew (adapters outlive a test). */
    private fun start(id: String, net: String, vararg keys: Pair<String, Any>): MediationManager {
        CAS.settings.userConsent = 1
        CAS.settings.ccpaStatus = 1
        CAS.settings.taggedAudience = 1
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        MediationAdapter::class.java.getDeclaredField("state").apply { isAccessible = true }
            .setInt(AdapterRegistry.findAdapter(net), 1)
        writeSettings(id, net to JSONObject(keys.toMap()))
        return startManager(id).first.also { recordLoads(it) }
    }

    /** Loads and shows each type through [m]: loaded, shown by [net], completed (rewarded), closed; paid may come. */
    private fun fullscreen(m: MediationManager, net: String, vararg types: AdType) = types.forEach { type ->
        events.clear()
        if (type == Interstitial) m.loadInterstitial() else m.loadRewardedAd()
        waitFor("$net $type loaded") { "loaded $type" in events }
        if (type == Interstitial) m.showInterstitial(activity, showCallback()) else m.showRewardedAd(activity, showCallback())
        waitFor("$net $type closed") { events.any { it == "closed" || it.startsWith("show failed") } }
        assertEquals(listOfNotNull("loaded $type", "shown $net", "completed".takeIf { type == Rewarded }, "closed"),
            events.filter { it != "paid" && (type == Rewarded || it != "completed") })
    }

    /** A code banner of [m] on screen: loaded, presented by [net], clicked; then destroyed. */
    private fun banner(m: MediationManager, net: String) {
        events.clear()
        val view = CASBannerView(activity, m).apply { isAutoloadEnabled = true } // loads once on screen
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "banner failed $error" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(view)
        waitFor("$net banner") { "presented $net" in events }
        assertEquals(listOf("loaded", "presented $net"), events)
        view.getChildAt(0).performClick()
        waitFor("$net banner click") { "clicked" in events }
        view.destroy()
    }

    @Test
    fun adColony() {
        val m = start("netA-adc", "AdColony", "appId" to "app", "bannerId" to "zb", "interId" to "zi", "rewardId" to "zr")
        banner(m, "AdColony")
        assertEquals(mapOf("gdpr_consent" to true, "ccpa_opt_out" to true, "coppa" to true), AdColony.appOptions!!.options)
        fullscreen(m, "AdColony", Interstitial, Rewarded)
        val bid = start("netA-adc-bid", "AdColony", "appId" to "app", "interId" to "zbid", "bidding" to true)
        fullscreen(bid, "AdColony", Interstitial)
        assertTrue(AdService.requests.any { it.path.contains("/notice/win?tag=zbid") })
    }

    @Test
    fun chartboost() {
        Chartboost.consents.clear()
        val m = start("netA-cb", "Chartboost", "appId" to "app", "appSignature" to "sig",
            "bannerId" to "lb", "interId" to "li", "rewardId" to "lr")
        banner(m, "Chartboost")
        assertEquals(mapOf("GDPR" to true, "CCPA" to false, "COPPA" to true), Chartboost.consents)
        fullscreen(m, "Chartboost", Interstitial, Rewarded)
    }

    @Test
    fun dtExchangeAndNoFill() {
        InneractiveAdManager.unfilled += "si"
        val m = try {
            start("netA-dt", "DTExchange", "appId" to "app", "interId" to "si", "rewardId" to "sr").also {
                it.loadInterstitial()
                waitFor("no fill") { "failed Interstitial: No Fill" in events }
            }
        } finally {
            InneractiveAdManager.unfilled -= "si"
        }
        assertEquals(true, InneractiveAdManager.gdprConsent)
        assertEquals("1YY-", InneractiveAdManager.usPrivacy)
        fullscreen(m, "DTExchange", Interstitial, Rewarded)
    }

    @Test
    fun inMobi() {
        InMobiStub.rewarded += 72L
        fullscreen(start("netA-im", "InMobi", "accountId" to "acc", "interId" to 71L, "rewardId" to 72L),
            "InMobi", Interstitial, Rewarded)
        banner(start("netA-im-bid", "InMobi", "accountId" to "acc", "bannerId" to 73L, "bidding" to true), "InMobi")
        banner(start("netA-im-nat", "InMobi", "accountId" to "acc", "bannerId" to 74L, "bidding" to true,
            "native" to true), "InMobi")
    }

    @Test
    fun ironSource() {
        val m = start("netA-is", "IronSource", "appKey" to "key", "bannerId" to "ib", "interId" to "ii", "rewardId" to "ir")
        banner(m, "IronSource")
        fullscreen(m, "IronSource", Interstitial, Rewarded)
        banner(start("netA-is-lp", "IronSource", "appKey" to "key", "bannerId" to "ib", "levelPlay" to true), "IronSource")
    }

    @Test
    fun myTarget() {
        val m = start("netA-mt", "MyTarget", "appID" to "app", "sspId" to "ssp", "bannerId" to 81, "interId" to 82, "rewardId" to 83)
        banner(m, "MyTarget")
        assertEquals(listOf(true, false, true),
            listOf(MyTargetPrivacy.userConsent, MyTargetPrivacy.ccpaUserConsent, MyTargetPrivacy.userAgeRestricted))
        fullscreen(m, "MyTarget", Interstitial, Rewarded)
        banner(start("netA-mt-nat", "MyTarget", "appID" to "app", "bannerId" to 84, "native" to true), "MyTarget")
    }
}
