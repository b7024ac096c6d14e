/*
 * Checks how remote floors order the interstitial waterfall and how loading skips failed or slow
 * networks. getData returns the built waterfall units with their network, cpm and error.
 * UnityAds.held lets a test hold back a Unity answer and release it later, and the @After hook
 * clears it.
 */
package com.velvovik

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.unity3d.ads.UnityAds
import com.velvovik.mediation.MediationInternalEvents
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WaterfallRulesTest : AdTestBase() {
    @After
    fun resetHooks() {
        UnityAds.held.clear()
    }

    private fun waterfall(m: MediationManager) = (m as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!

    @Test
    fun floorsPairWithPrioritiesByPosition() {
        CAS.settings.loadingMode = 5
        // A floor <= -0.1 skips its priority, later floors keep their pairing, a floor past the list is ignored,
        // equal floors keep the remote order.
        writeSettings("floors1", "Unity" to JSONObject(), "Chartboost" to JSONObject(), "Yandex" to JSONObject(),
            "AdMob" to JSONObject(), extra = JSONObject().put("interstitialFloors", JSONArray("[5,-0.1,7,5,9]")))
        val units = waterfall(startManager("floors1").first)
        // Floors pair by position: Unity 5, Chartboost -0.1 (skipped), Yandex 7, AdMob 5, and 9
        // has no network. Sorting by floor gives Yandex 7, then Unity and AdMob at 5 in their
        // remote order.
        assertEquals(listOf("Yandex", "Unity", "AdMob"), units.map { it.network })
        assertEquals(listOf(7.0, 5.0, 5.0), units.map { it.cpm })
    }

    @Test
    fun skipsFailedInitAndTimedOutNetworkThenTakesTheLateAnswer() {
        // A fresh Tapjoy adapter, so its start fails here for want of an app id.
        freshAdapter("Tapjoy")
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        // The empty action holds back Unity's answer for u-late until it is removed and run below.
        UnityAds.held["u-late"] = {}
        writeSettings("late1", "Tapjoy" to JSONObject().put("interId", "t-late"),
            "Unity" to JSONObject().put("appId", "game").put("interId", "u-late"),
            "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig").put("interId", "c-late"))
        val manager = startManager("late1").first
        recordLoads(manager)
        manager.loadInterstitial()
        // Fourteen idle seconds pass with no event, so the request timeout is longer than that.
        repeat(14) { idle(1000) }
        assertEquals("the whole request timeout is waited", listOf<String>(), events)
        waitFor("timeout, then the next network") { idle(1000); "loaded Interstitial" in events }
        // Tapjoy failed its start, Unity timed out, and Chartboost loaded with no error.
        assertEquals(listOf("App Id is empty", "Timeout", null), waterfall(manager).map { it.error })

        UnityAds.held.remove("u-late")!!() // the late answer of the higher floor
        idle()
        // The late Unity answer adds no second loaded event.
        assertEquals(listOf("loaded Interstitial"), events)
        manager.showInterstitial(activity, showCallback())
        waitFor("close") { "closed" in events }
        // The late Unity ad, on the higher floor, is shown ahead of Chartboost's.
        assertTrue(events.toString(), "shown Unity" in events)
        assertTrue(manager.isInterstitialReady) // Chartboost's ad is still there
    }
}
