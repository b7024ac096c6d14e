/*
 * Checks a Yandex native banner from load to click. Settings with a Yandex banner id start a
 * manager, and a CASBannerView set as the activity's content loads a NativeAdTemplate as its first
 * child. The test then lays the banner out under two gravities and clicks the template. The
 * listener appends to the shared events list, and the last assert fixes the order of load,
 * presentation and click.
 */
package com.velvovik

import android.view.Gravity
import android.view.View.MeasureSpec
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.sdk.nativead.NativeAdTemplate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeBannerTest : AdTestBase() {
    @Test
    fun nativeBannerShowsTemplatePlacedByGravityAndReportsClick() {
        writeSettings("native1", "Yandex" to JSONObject().put("bannerId", "y/native"))
        val (manager, _) = startManager("native1")
        val banner = CASBannerView(activity, manager)
        banner.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
        }
        activity.setContentView(banner)
        waitFor("native banner") { idle(10); "loaded" in events } // the agent builds its view 10 ms later
        val template = banner.getChildAt(0) as NativeAdTemplate
        assertEquals("Ad y/native", template.headlineView.text.toString())
        assertEquals("Yandex native ad", template.bodyView.text.toString())

        val exactly = MeasureSpec.EXACTLY
        // The banner is laid out 400 by 100 and the template keeps 320 by 50. CENTER therefore
        // gives left (400-320)/2 = 40 and top (100-50)/2 = 25, and RIGHT|BOTTOM gives 80 and 50,
        // both relative to the banner.
        for ((gravity, left, top) in listOf(Triple(Gravity.CENTER, 40, 25), Triple(Gravity.RIGHT or Gravity.BOTTOM, 80, 50))) {
            banner.gravity = gravity
            banner.measure(MeasureSpec.makeMeasureSpec(400, exactly), MeasureSpec.makeMeasureSpec(100, exactly))
            banner.layout(100, 20, 500, 120)
            assertEquals(listOf(left, top, 320, 50), listOf(template.left, template.top, template.width, template.height))
        }

        template.performClick()
        waitFor("click") { "clicked" in events }
        assertEquals(listOf("loaded", "presented Yandex", "clicked"), events)
    }
}
