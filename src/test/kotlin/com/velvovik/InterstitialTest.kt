/*
 * Checks the interstitial waterfall across a Chartboost unit and a Unity unit with configurable
 * floors. The tests cover showing before loading, the order of show callbacks, the interstitial
 * interval holding back readiness, and retry after no fill in automatic loading mode but not in
 * manual mode. The Unity show listener is captured through onStatusChanged, so a click can be
 * fired while the ad is on screen.
 */
package com.velvovik

import com.chartboost.sdk.Chartboost
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InterstitialTest : AdTestBase() {
    /**
     * Writes Chartboost and Unity interstitial units with the given floors; unityId replaces the
     * default Unity unit, for example with an empty one.
     */
    private fun settings(id: String, floors: JSONArray = JSONArray("[10,9]"), unityId: String = "u-$id") = writeSettings(
        id, "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig").put("interId", "c-$id"),
        "Unity" to JSONObject().put("appId", "game").put("interId", unityId),
        extra = JSONObject().put("interstitialFloors", floors)
    )

    @Test
    fun showsBestWaterfallAdThenHoldsBackByInterval() {
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        settings("inter1", JSONArray("[1,5]")) // Unity, listed second, has the higher floor
        val (manager) = startManager("inter1")
        var unity: IUnityAdsShowListener? = null
        // Keeps the Unity show listener from the status events, so the show callback can report a
        // click through it.
        manager.onStatusChanged.add { if (it is IUnityAdsShowListener) unity = it }
        var firstLoads = 0 // a listener that removes itself from inside its first call
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            // If the removal did not take effect, the reload below would make firstLoads 2.
            override fun onAdLoaded(type: AdType) { firstLoads++; manager.onAdLoadEvent.remove(this) }
            override fun onAdFailedToLoad(type: AdType, error: String?) {}
        })
        recordLoads(manager)
        assertFalse(manager.isInterstitialReady)
        manager.showInterstitial(activity, showCallback())
        waitFor("not loaded") { "show failed: Ad are not ready" in events }
        events.clear()
        manager.loadInterstitial()
        waitFor("load") { "loaded Interstitial" in events }
        assertTrue(manager.isInterstitialReady)
        // The SDK reports a click while the ad is on screen
        manager.showInterstitial(activity, showCallback { unity!!.onUnityAdsShowClick("u-inter1") })
        waitFor("close") { "closed" in events }
        // "completed" is removed before comparing, so the list checks only the order of the other
        // callbacks.
        assertEquals(listOf("loaded Interstitial", "shown Unity", "paid", "clicked", "closed"), events - "completed")

        // With an interval of 100, the reload succeeds but isInterstitialReady stays false and
        // show fails. Setting the interval back to 0 makes the same ad ready without reloading.
        CAS.settings.interstitialInterval = 100
        manager.loadInterstitial()
        waitFor("reload") { events.count { it == "loaded Interstitial" } == 2 }
        assertEquals(1, firstLoads)
        assertFalse(manager.isInterstitialReady)
        manager.showInterstitial(activity, showCallback())
        waitFor("held back") { "show failed: Ad are not ready" in events }
        CAS.settings.interstitialInterval = 0
        assertTrue(manager.isInterstitialReady)
    }

    @Test
    fun noFillFailsAndRetriesUnlessManual() {
        // In loading mode 2, the manager loads after initialization without a call and retries
        // after no fill.
        CAS.settings.loadingMode = 2
        UnityAds.unfilled += "u-inter2"
        Chartboost.unfilled += listOf("c-inter2", "c-inter3")
        settings("inter2")
        val manager = CAS.buildManager().withManagerId("inter2").initialize(activity)
        recordLoads(manager)
        waitFor("no fill") { "failed Interstitial: No Fill" in events }
        UnityAds.unfilled -= "u-inter2"
        // The retry happens after the unit is filled again, within a second of advanced time.
        idle(1000)
        waitFor("automatic retry") { "loaded Interstitial" in events }

        CAS.settings.loadingMode = 5
        events.clear()
        settings("inter3", unityId = "") // the highest error code of the waterfall is reported
        val manual = startManager("inter3").first
        recordLoads(manual)
        manual.loadInterstitial()
        waitFor("bad unit") { "failed Interstitial: Invalid configuration" in events }
        // Manual mode does not retry: nine seconds after the units are filled again, the only
        // event is still the first failure.
        Chartboost.unfilled -= setOf("c-inter2", "c-inter3")
        repeat(3) { idle(3000) }
        assertEquals(listOf("failed Interstitial: Invalid configuration"), events)
    }
}
