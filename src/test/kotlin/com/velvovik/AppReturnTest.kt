/*
 * Checks that interstitials are shown when the user returns to the app. After enableAppReturnAds,
 * each pause and stop followed by restart and resume of the activity shows a loaded interstitial
 * through the registered callback, which records "shown", "failed …" and "closed" into events. The
 * local comeBack helper loads an interstitial, cycles the activity and then asserts the running
 * total of shows. Each call therefore states the cumulative count it expects, not the count for
 * that one return.
 */
package com.velvovik

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class AppReturnTest : AdTestBase() {
    @Test
    fun appReturnShowsInterstitialUnlessSkippedOrDisabled() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        writeSettings("return1", "Yandex" to JSONObject().put("interId", "y/inter"))
        val (manager, _) = startManager("return1")
        // With an interval of 0, the interstitial gap cannot hold back returns that follow each
        // other closely in this test.
        CAS.settings.interstitialInterval = 0
        fun shown() = events.count { it == "shown" }
        fun comeBack(expectShown: Int) {
            manager.loadInterstitial()
            waitFor("interstitial") { manager.isInterstitialReady }
            idle()
            controller.pause().stop()
            controller.restart().resume()
            waitFor("app return $expectShown") { shown() >= expectShown && events.last() == "closed" }
            // Extra idle passes give a surplus show time to be recorded, so the exact count below
            // also rules out a duplicate show.
            repeat(5) { idle() }
            assertEquals(expectShown, shown())
        }
        manager.enableAppReturnAds(object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events += "shown" }
            override fun onShowFailed(message: String) { events += "failed $message" }
            override fun onClosed() { events += "closed" }
        })
        comeBack(1)
        // The skip covers only the next return: the following comeBack keeps the total at 1, and
        // the one after it raises the total to 2.
        manager.skipNextAppReturnAds()
        comeBack(1)
        comeBack(2)
        writeSettings("return2", "Yandex" to JSONObject().put("interId", "y/inter2"))
        startManager("return2").first.disableAppReturnAds() // another manager's disable leaves it
        comeBack(3)
        // Disabling on the manager that enabled return ads stops them, so the total stays at 3.
        manager.disableAppReturnAds()
        comeBack(3)
    }
}
