/*
 * Checks which settings outlive a restart and which are fixed at start. The first test sets values
 * before and after startManager, then builds a new AdsSettingsImpl and PrivacyState from the
 * stored prefs. The second test checks that test device ids are taken at start and that muting
 * after start reaches the AppLovin adapter.
 */
package com.velvovik

import com.cleversolutions.ads.android.CAS
import com.velvovik.adapters.applovin.AppLovinAdapter
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ConfigStorage
import com.velvovik.internal.services.PrivacyState
import com.velvovik.internal.services.SdkState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AdTestBase() {
    @Test
    fun storedSettingsSurviveRestartAndRemoteOverridesIntervals() {
        val settings = CAS.settings
        settings.loadingMode = 3
        settings.bannerRefreshInterval = 45
        settings.interstitialInterval = 20
        settings.debugMode = true
        // The remote interstitialDelay of 90 replaces the 20 set above, while the banner refresh
        // interval and debug mode stay as set.
        writeSettings("set1", extra = JSONObject().put("interstitialDelay", 90))
        startManager("set1")
        assertEquals(90, settings.interstitialInterval)
        assertEquals(45, settings.bannerRefreshInterval)
        assertTrue(settings.debugMode)
        settings.userConsent = 1
        settings.ccpaStatus = 1
        settings.taggedAudience = 1

        // A restart: new settings and privacy read the prefs; the remote interval was not stored.
        val restarted = AdsSettingsImpl()
        restarted.applyRemoteSettings(activity, ManagerSettings())
        assertEquals(3, restarted.loadingMode)
        assertEquals(45, restarted.bannerRefreshInterval)
        // Neither the local 20 nor the remote 90 comes back; the interval reads 0 after the
        // restart.
        assertEquals(0, restarted.interstitialInterval)
        val privacy = PrivacyState()
        privacy.load(ConfigStorage.getPrefs(activity))
        assertEquals(1, privacy.userConsent)
        assertEquals(1, privacy.ccpaStatus)
        // taggedAudience was set to 1 but reads back as 0, unlike consent and CCPA status.
        assertEquals(0, privacy.taggedAudience)
    }

    @Test
    fun testDevicesBeforeStartAndMutedSoundsReachAdapters() {
        val testMode = SdkState.testAdMode
        // testAdMode is saved and held at null while the device ids are set; the finally block
        // puts it back.
        SdkState.testAdMode = null
        try {
            CAS.settings.testDeviceIDs = setOf("device1")
            writeSettings("set2", "AppLovin" to JSONObject().put("appId", "k".repeat(86)).put("interId", "zone2"))
            val (manager) = startManager("set2")
            CAS.settings.testDeviceIDs = setOf("device2")
            // The ids set before start stay in effect, and setting device2 afterwards has no
            // effect.
            assertEquals(setOf("device1"), CAS.settings.testDeviceIDs)

            manager.loadInterstitial()
            val adapter = AdapterRegistry.findAdapter("AppLovin") as AppLovinAdapter
            waitFor("AppLovin init") { adapter.isInitialized }
            CAS.settings.mutedAdSounds = true
            // mutedAdSounds, set after the adapter is initialized, still reaches the SDK instance
            // inside the adapter.
            assertTrue(adapter.sdk.settings.isMuted)
        } finally {
            SdkState.testAdMode = null
            CAS.settings.testDeviceIDs = emptySet()
            SdkState.testAdMode = testMode
        }
    }
}
