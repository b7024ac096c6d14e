/*
 * Exercises the CASBannerView lifecycle against the AdMob stub. Each test writes settings for its
 * own manager id and creates a banner, either from XML attributes or from a manager. It attaches
 * the banner to the activity and waits on the listener strings that listen() appends to events.
 * Timed refresh is driven by idle(1000) steps against CAS.settings.bannerRefreshInterval.
 * GmsStub.unfilled is a shared collection, so tests that add a unit to it remove it again in
 * finally.
 */
package com.velvovik

import android.view.View
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.GmsStub
import com.velvovik.sdk.android.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class BannerTest : AdTestBase() {
    /**
     * Tags every listener callback with name, so assertions can tell one banner's events from
     * another's, for example "b presented AdMob".
     */
    private fun CASBannerView.listen(name: String) = apply {
        adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "$name loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "$name failed ${error.message}" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "$name presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "$name clicked" }
        }
    }

    /**
     * Counts exact matches only, so "b loaded" is not confused with other events that contain the
     * same words.
     */
    private fun count(event: String) = events.count { it == event }

    @Test
    fun xmlBannerLoadsClicksRefreshesResizesAndReleases() {
        writeSettings("banner1", "AdMob" to JSONObject().put("bannerId", "ca/banner1"))
        startManager("banner1")
        CAS.settings.bannerRefreshInterval = 10 // the AdMob agent refreshes below 30 s only
        // The leaderboard size comes from the XML attribute; a leaderboard gives the AdMob view a
        // minimum height of 90, while the banner size gives 50 further down.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "leaderboard").build()
        val banner = CASBannerView(activity, attrs).listen("b")
        activity.setContentView(banner)
        waitFor("banner presented") { "b presented AdMob" in events }
        assertEquals(AdSize.LEADERBOARD, banner.size)
        val first = banner.getChildAt(0) as AdView
        assertEquals(90, first.minimumHeight)
        first.performClick()
        waitFor("click") { "b clicked" in events }

        // Eleven one-second steps pass the 10 s interval, so exactly one refresh adds a second "b
        // loaded" and a new AdView child.
        repeat(11) { idle(1000) }
        waitFor("refresh") { count("b loaded") == 2 }
        val second = banner.getChildAt(0) as AdView
        assertNotSame(first, second)

        // Changing the size reloads at once, without waiting for the refresh interval.
        banner.size = AdSize.BANNER
        waitFor("reload on size change") { count("b loaded") == 3 }
        assertEquals(50, (banner.getChildAt(0) as AdView).minimumHeight)

        val last = banner.getChildAt(0) as AdView
        // After destroy, the banner has no children and is not ready. A click on the old view is
        // no longer reported, so the click count stays at 1.
        banner.destroy()
        idle()
        assertEquals(0, banner.childCount)
        assertFalse(banner.isAdReady())
        last.performClick()
        idle()
        assertEquals(1, count("b clicked"))
    }

    @Test
    fun xmlBannerAskedBeforeItsManagerIsReadLoads() {
        writeSettings("banner5", "AdMob" to JSONObject().put("bannerId", "ca/banner5"))
        startManager("banner5")
        // The banner is built from attributes only, with no manager passed in, and it is asked to
        // load before it is attached.
        val banner = CASBannerView(activity, Robolectric.buildAttributeSet().build()).listen("x")
        banner.loadNextAd()
        waitFor("load") { "x loaded" in events }
    }

    @Test
    fun codeBannerReportsNoFill() {
        writeSettings("banner2", "AdMob" to JSONObject().put("bannerId", "ca/empty"))
        val (manager, _) = startManager("banner2")
        GmsStub.unfilled += "ca/empty"
        // The finally block removes the unit from the shared unfilled set, so later tests can fill
        // it.
        try {
            val banner = CASBannerView(activity, manager).listen("c")
            activity.setContentView(banner)
            // "No Fill" is the message that reaches onAdViewFailed, and no child view is added.
            waitFor("failure") { "c failed No Fill" in events }
            assertEquals(0, banner.childCount)
        } finally {
            GmsStub.unfilled -= "ca/empty"
        }
    }

    @Test
    fun manualBannerPausesWhileHiddenAndKeepsItsAdOnNoFill() {
        writeSettings("banner3", "AdMob" to JSONObject().put("bannerId", "ca/banner3"))
        val (manager, _) = startManager("banner3")
        CAS.settings.bannerRefreshInterval = 10
        try {
            val banner = CASBannerView(activity, manager).listen("m")
            // With autoload off, attaching the banner reports "Ad are not ready" instead of
            // loading.
            banner.isAutoloadEnabled = false
            activity.setContentView(banner)
            waitFor("not ready") { "m failed Ad are not ready" in events }
            banner.loadNextAd()
            waitFor("manual load") { "m loaded" in events }
            val shown = banner.getChildAt(0)

            // While the banner is invisible, 11 s at a 10 s interval bring no refresh, and making
            // it visible again keeps the same child.
            banner.visibility = View.INVISIBLE
            repeat(11) { idle(1000) }
            banner.visibility = View.VISIBLE
            idle()
            assertEquals(1, count("m loaded"))
            assertSame(shown, banner.getChildAt(0))

            // A refresh that gets no fill adds no failure event and keeps the ad already shown;
            // presented events are filtered out of the comparison.
            GmsStub.unfilled += "ca/banner3"
            repeat(12) { idle(1000) }
            assertEquals(listOf("m failed Ad are not ready", "m loaded"), events.filter { "presented" !in it })
            assertSame(shown, banner.getChildAt(0))
        } finally {
            GmsStub.unfilled -= "ca/banner3"
        }
    }

    @Test
    fun manualBannerAskedBeforeStartLoadsOnceStarted() {
        // Manual loading mode, as in the loadAndShow helper of the bidding tests.
        CAS.settings.loadingMode = 5
        writeSettings("banner4", "AdMob" to JSONObject().put("bannerId", "ca/banner4"))
        // The manager is initialized inline, without waiting for its start, so loadNextAd is
        // called before initialization ends.
        val banner = CASBannerView(activity, CAS.buildManager().withManagerId("banner4").initialize(activity)).listen("e")
        banner.loadNextAd()
        activity.setContentView(banner)
        waitFor("loaded once started") { "e loaded" in events }
    }
}
