/*
 * Covers manager start in three cases. Settings are fetched from the test ad service, then reused
 * from the stored copy. A failed fetch is followed by a retry. Test ad mode runs with built-in
 * test units. writeSettings puts the settings files in settingsDir, and settingsRequests counts
 * the fetches for one manager id to tell a service request from a stored read.
 */
package com.velvovik

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.stub.AdService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class StartTest : AdTestBase() {
    /**
     * Matches /v1/, then the id, then a query mark, so ids that only share a prefix are not
     * counted together.
     */
    private fun settingsRequests(id: String) = AdService.requests.count { it.path.contains("/v1/$id?") }

    @Test
    fun initializesFromSettingsServiceThenFromFreshStoredCopy() {
        writeSettings("start1", "AdColony" to JSONObject().put("appId", "start1-app").put("interId", "zone1"),
            extra = JSONObject().put("adCacheTime", 3600))
        // config is called each time it is read, to get the InitialConfiguration the start
        // produced.
        val (_, config) = startManager("start1")
        assertNull(config()!!.error)
        assertEquals("US", config()!!.countryCode)
        assertEquals("start1-app", AdapterRegistry.findAdapter("AdColony")!!.info!!.readSettings().optString("appId"))
        assertEquals(1, settingsRequests("start1"))

        // The stored copy is fresh: a second start needs no service (which would now answer 404).
        File(settingsDir, "start1.json").delete()
        val (_, again) = startManager("start1")
        assertNull(again()!!.error)
        assertEquals("US", again()!!.countryCode)
        assertEquals(1, settingsRequests("start1"))
    }

    @Test
    fun reportsNoConnectionThenSucceedsOnRetry() {
        val configs = mutableListOf<InitialConfiguration>()
        // No settings file exists for start2 yet, so the first start reports No connection.
        CAS.buildManager().withManagerId("start2").withInitListener { configs += it }.initialize(activity)
        waitFor("No connection") { configs.isNotEmpty() }
        assertEquals("No connection", configs[0].error)

        writeSettings("start2", "Unity" to JSONObject().put("appId", "game2"))
        // Each check idles one second so the retry can run; the second configuration arrives once
        // the file exists.
        waitFor("retried settings") { idle(1_000); configs.size == 2 }
        assertNull(configs[1].error)
        assertEquals("US", configs[1].countryCode)
    }

    @Test
    fun testAdModeUsesTestUnitsWithDescendingFloors() {
        val units = JSONArray()
        // Both units have lvl 0 and the same demo ids, so only their order sets them apart, and
        // that order carries into the waterfall.
        for (net in listOf("Unity", "Chartboost")) {
            units.put(JSONObject().put("net", net).put("label", net).put("lvl", 0)
                .put("settings", JSONObject().put("appId", "demo").put("interId", "demo")))
        }
        // Test mediation data comes from this system property, with consentMode 0; the finally
        // block clears it.
        System.setProperty("velvovik.testMediationData", JSONObject().put("testUnits", units).put("consentMode", 0).toString())
        val testMode = SdkState.testAdMode
        SdkState.testAdMode = null
        writeSettings("demo.4", "AdColony" to JSONObject().put("appId", "a4"))
        try {
            // Without a '.' in the id the service is not asked; with one, it gives only app-level fields.
            for ((id, country) in listOf("demo3" to null, "demo.4" to "US")) {
                var config: InitialConfiguration? = null
                val manager = CAS.buildManager().withManagerId(id).withTestAdMode(true)
                    .withInitListener { config = it }.initialize(activity)
                waitFor("test mode start of $id") { config != null }
                assertNull(config!!.error)
                // demo3 gets no country because the service was not asked; demo.4 gets US from its
                // settings.
                assertEquals(country, config!!.countryCode)
                assertTrue(manager.isDemoAdMode)
                assertNotNull(manager.lastPageAdContent)
                val waterfall = (manager as MediationInternalEvents).getData(AdType.Interstitial, false, null)!!
                assertEquals(listOf("Unity", "Chartboost"), waterfall.map { it.network })
                // Floors fall by position: the first unit gets 0.002 and the second 0.001.
                assertEquals(0.002, waterfall[0].cpm, 1e-6)
                assertEquals(0.001, waterfall[1].cpm, 1e-6)
            }
            assertEquals(0, settingsRequests("demo3"))
            // Only demo.4 asked the service, and only once.
            assertEquals(1, settingsRequests("demo.4"))
        } finally {
            System.clearProperty("velvovik.testMediationData")
            SdkState.testAdMode = testMode
        }
    }
}
