package com.velvovik

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinStub
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdType.Interstitial
import com.cleversolutions.ads.AdType.Rewarded
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.gms.ads.GmsStub
import com.tapjoy.TJStatus
import com.tapjoy.Tapjoy
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.mediation.MediationInternalEvents
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** AdMob, AppLovin, Tapjoy from start (consent denied, sale opted out, children) to load and show. */
class NetworksCTest : AdTestBase() {
    @After
    fun clearSettings() {
        CAS.settings.userConsent = 0
        CAS.settings.ccpaStatus = 0
        CAS.settings.taggedAudience = 0
        CAS.settings.loadingMode = 2
        AppLovinStub.unfilled -= "z-none"
    }

    /** A manager (manual loading) listing [net] alone; its adapter is made anew, so it initializes here. */
    private fun start(id: String, net: String, vararg keys: Pair<String, Any>): MediationManager {
        val adapters = AdapterRegistry::class.java.getDeclaredField("adapters").apply { isAccessible = true }
        (adapters.get(AdapterRegistry) as MutableMap<*, *>).remove(net)
        CAS.settings.userConsent = 2
        CAS.settings.ccpaStatus = 1
        CAS.settings.taggedAudience = 1
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        writeSettings(id, net to JSONObject(keys.toMap()))
        return startManager(id).first.also { recordLoads(it) }
    }

    /** Loads and shows each type through [m]: loaded, shown by [net], completed (rewarded), closed. */
    private fun fullscreen(m: MediationManager, net: String, vararg types: AdType) = types.forEach { type ->
        events.clear()
        if (type == Interstitial) m.loadInterstitial() else m.loadRewardedAd()
        waitFor("$net $type loaded") { "loaded $type" in events }
        if (type == Interstitial) m.showInterstitial(activity, showCallback()) else m.showRewardedAd(activity, showCallback())
        waitFor("$net $type closed") { events.any { it == "closed" || it.startsWith("show failed") } }
        assertEquals(listOfNotNull("loaded $type", "shown $net", "completed".takeIf { type == Rewarded }, "closed"),
            events.filter { it != "paid" })
    }

    /** A code banner of [m] (empty on attach in manual loading): loaded, presented by [net], clicked; then destroyed. */
    private fun banner(m: MediationManager, net: String) {
        val view = CASBannerView(activity, m)
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "banner loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "banner failed ${error.message}" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(view)
        idle()
        events.clear()
        view.loadNextAd()
        waitFor("$net banner") { "presented $net" in events }
        view.getChildAt(0).performClick()
        waitFor("$net banner click") { "clicked" in events }
        assertEquals(listOf("banner loaded", "presented $net", "clicked"), events)
        view.destroy()
    }

    @Test
    fun adMob() {
        banner(start("netc-admob", "AdMob", "bannerId" to "ca/netc"), "AdMob")
        assertEquals(listOf("1", 1), GmsStub.lastExtras!!.run { listOf(getString("npa"), getInt("rdp")) })
    }

    @Test
    fun appLovinAndNoFill() {
        val m = start("netc-al", "AppLovin", "appId" to "k".repeat(86), "interId" to "z-inter", "rewardId" to "z-reward")
        banner(m, "AppLovin")
        assertEquals(mapOf("consent" to false, "doNotSell" to true, "ageRestricted" to true), AppLovinPrivacySettings.values)
        fullscreen(m, "AppLovin", Interstitial, Rewarded)
        AppLovinStub.unfilled += "z-none"
        start("netc-al2", "AppLovin", "appId" to "k".repeat(86), "interId" to "z-none").loadInterstitial()
        waitFor("no fill") { "failed Interstitial: No Fill" in events }
    }

    @Test
    fun tapjoyAndVerifyError() {
        fullscreen(start("netc-tj", "Tapjoy", "appId" to "tj-app", "interId" to "p-inter", "rewardId" to "p-reward"),
            "Tapjoy", Interstitial, Rewarded)
        assertEquals(mapOf("gdpr" to TJStatus.FALSE, "consent" to TJStatus.FALSE, "belowConsentAge" to TJStatus.TRUE,
            "usPrivacy" to "1YY-"), Tapjoy.getPrivacyPolicy().values)
        val noId = start("netc-tj2", "Tapjoy", "interId" to "p-inter")
        noId.loadInterstitial()
        waitFor("verify error") { events.any { it.startsWith("failed Interstitial") } }
        assertEquals("App Id is empty", (noId as MediationInternalEvents).getData(Interstitial, false, null)!![0].error)
    }
}
