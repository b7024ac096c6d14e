/*
 * Checks the last page ad, the manager's own content that stands in when no network fills. With
 * both Chartboost units unfilled, loading an interstitial still succeeds. Showing opens a dialog
 * with the content's title, an "Open" button that starts a view intent for the URL, and an "X"
 * close button. A banner shows the same content. Content without a destination URL is refused:
 * lastPageAdContent then reads null, and a message is logged.
 */
package com.velvovik

import android.content.Intent
import android.net.Uri
import com.chartboost.sdk.Chartboost
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class LastPageAdTest : AdTestBase() {
    @Test
    fun standsInFullscreenAndInBannersWhenNoNetworkFills() {
        CAS.settings.loadingMode = 5
        CAS.settings.interstitialInterval = 0
        // Both Chartboost units are unfilled, so nothing but the last page ad can fill.
        Chartboost.unfilled += setOf("c-i-page1", "c-b-page1")
        writeSettings("page1", "Chartboost" to JSONObject().put("appId", "cb").put("appSignature", "sig")
            .put("interId", "c-i-page1").put("bannerId", "c-b-page1"))
        val manager = startManager("page1").first
        recordLoads(manager)
        manager.lastPageAdContent = LastPageAdContent("Our game", "Play it", "https://game.example/play", "", "")
        manager.loadInterstitial()
        waitFor("load") { "loaded Interstitial" in events }
        manager.showInterstitial(activity, showCallback())
        // The network part of the "shown" event is empty for the last page ad.
        waitFor("shown") { "shown " in events }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && manager.isFullscreenAdVisible)
        val root = dialog.window!!.decorView
        assertNotNull(findText(root, "Our game"))
        // Pressing "Open" starts an ACTION_VIEW intent for the content's URL and is reported as
        // "clicked".
        findText(root, "Open")!!.performClick()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://game.example/play"), intent.data)
        findText(root, "X")!!.performClick()
        waitFor("close") { "closed" in events }
        assertEquals(listOf("loaded Interstitial", "shown ", "paid", "clicked", "closed"), events)
        // Closing with "X" hides the dialog and clears isFullscreenAdVisible.
        assertFalse(dialog.isShowing || manager.isFullscreenAdVisible)

        val banner = CASBannerView(activity, manager)
        activity.setContentView(banner)
        banner.loadNextAd()
        waitFor("banner") { banner.childCount == 1 }
        // The banner shows the content's second text, "Play it".
        assertNotNull(findText(banner, "Play it"))

        manager.lastPageAdContent = LastPageAdContent("Empty", "", "", "", "")
        // Content with an empty destination URL is not stored, and a message is logged under the
        // "CAS.AI" tag.
        assertNull(manager.lastPageAdContent)
        assertTrue(ShadowLog.getLogsForTag("CAS.AI").any { it.msg.contains("non-empty destination URL") })
        Chartboost.unfilled -= setOf("c-i-page1", "c-b-page1")
    }
}
