package com.velvovik

import com.velvovik.internal.services.AdapterRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : AdTestBase() {
    @Test
    fun initializesFromSettingsService() {
        writeSettings("start1", "AdColony" to JSONObject().put("appId", "app1").put("interId", "zone1"))
        val (_, config) = startManager("start1")
        assertNull(config()!!.error)
        assertEquals("US", config()!!.countryCode)
        assertNotNull(AdapterRegistry.findAdapter("AdColony"))
    }
}
