/*
 * Covers rewarded ads, with Chartboost as a rewarded source and Unity as both a rewarded and an
 * interstitial source. It also checks when an interstitial may take the place of a missing
 * rewarded ad. recordLoads and showCallback feed the shared events list, which is never cleared
 * within a test, so later waits count entries.
 */
package com.velvovik

import com.chartboost.sdk.Chartboost
import com.cleversolutions.ads.android.CAS
import com.unity3d.ads.UnityAds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RewardedTest : AdTestBase() {
    /**
     * Placement ids carry the manager id, so one test's unfilled hooks hit only its own
     * placements. Loading mode and interval are set before startManager.
     */
    private fun start(id: String) = writeSettings(
        id, "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig").put("rewardId", "c-$id"),
        "Unity" to JSONObject().put("appId", "game").put("rewardId", "u-$id").put("interId", "u-i-$id")
    ).let { CAS.settings.loadingMode = 5; CAS.settings.interstitialInterval = 0; startManager(id).first.also { recordLoads(it) } }

    @Test
    fun showsRewardedAdToTheEnd() {
        val manager = start("rew1")
        assertFalse(manager.isRewardedAdReady)
        manager.loadRewardedAd()
        waitFor("load") { "loaded Rewarded" in events }
        assertTrue(manager.isRewardedAdReady)
        manager.showRewardedAd(activity, showCallback())
        waitFor("close") { "closed" in events }
        assertEquals(listOf("loaded Rewarded", "shown Chartboost", "paid", "completed", "closed"), events)
    }

    @Test
    fun interstitialStandsInWhenAllowed() {
        // Both rewarded placements go unfilled, while Unity's interstitial u-i-rew2 still fills.
        Chartboost.unfilled += "c-rew2"
        UnityAds.unfilled += "u-rew2"
        val manager = start("rew2")
        manager.loadRewardedAd()
        manager.loadInterstitial()
        waitFor("loads") { "loaded Interstitial" in events && "failed Rewarded: No Fill" in events }
        // With this flag off the ready interstitial does not count, so the rewarded show fails.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = false
        assertFalse(manager.isRewardedAdReady)
        manager.showRewardedAd(activity, showCallback())
        waitFor("refused") { "show failed: Ad are not ready" in events }

        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        assertTrue(manager.isRewardedAdReady)
        manager.showRewardedAd(activity, showCallback())
        waitFor("close") { "closed" in events }
        assertTrue("shown Unity" in events)
        // The rewarded show used up the interstitial.
        assertFalse(manager.isInterstitialReady)
        Chartboost.unfilled -= "c-rew2"
        UnityAds.unfilled -= "u-rew2"

        // The interstitial interval does not hold back rewarded ads
        CAS.settings.interstitialInterval = 100
        manager.loadRewardedAd()
        waitFor("load") { "loaded Rewarded" in events }
        manager.showRewardedAd(activity, showCallback())
        // A closed entry is already in events from the first show, so the wait is for a second
        // one.
        waitFor("close") { events.count { it == "closed" } == 2 }
        assertTrue("shown Chartboost" in events)
        CAS.settings.interstitialInterval = 0
    }
}
