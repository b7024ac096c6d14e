/*
 * Checks that turning ad types off and on at runtime stops and resumes them. Disabling
 * interstitial and banner makes the interstitial not ready, makes loadInterstitial report a
 * disabled failure and clears the banner's view. Rewarded stays enabled throughout. Re-enabling
 * loads both again without an explicit call, and the flags are kept in the "velvovik_sdk"
 * preferences under a key ending in the manager id.
 */
package com.velvovik

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnabledTypesTest : AdTestBase() {
    @Test
    fun disabledTypesFailAndClearThenLoadAgain() {
        writeSettings("types1", "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig")
            .put("interId", "c-i-types1").put("bannerId", "c-b-types1"))
        val manager = CAS.buildManager().withManagerId("types1").initialize(activity)
        recordLoads(manager)
        val banner = CASBannerView(activity, manager)
        activity.setContentView(banner)
        // Both load on their own after initialization: the interstitial through load events and
        // the banner once it is attached.
        waitFor("loads") { "loaded Interstitial" in events && banner.childCount == 1 }

        manager.setEnabled(AdType.Interstitial, false)
        manager.setEnabled(AdType.Banner, false)
        idle()
        assertFalse(manager.isEnabled(AdType.Interstitial))
        assertTrue(manager.isEnabled(AdType.Rewarded))
        assertFalse(manager.isInterstitialReady)
        manager.loadInterstitial()
        waitFor("disabled") { "failed Interstitial: Manager is disabled or not initialized" in events }
        // The banner's view is cleared after a short delay rather than at once, so time is
        // advanced before waiting.
        idle(1000)
        waitFor("banner cleared") { banner.childCount == 0 }

        manager.setEnabled(AdType.Interstitial, true)
        manager.setEnabled(AdType.Banner, true)
        // No load call is made here; enabling alone brings the second interstitial load and a new
        // banner child.
        waitFor("loads again") { events.count { it == "loaded Interstitial" } == 2 && banner.childCount == 1 }
        assertTrue(manager.isInterstitialReady)
        assertEquals(7, activity.getSharedPreferences("velvovik_sdk", 0).getInt("pref_flags_types1", 0))
    }
}
