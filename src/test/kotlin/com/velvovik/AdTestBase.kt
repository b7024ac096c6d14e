package com.velvovik

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.SdkState
import com.velvovik.stub.AdService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Starts the stand-in ad service and an Activity; drives both loopers until a condition holds. */
@RunWith(RobolectricTestRunner::class)
abstract class AdTestBase {
    lateinit var activity: Activity
    lateinit var settingsDir: File
    val events = mutableListOf<String>()

    @Before
    fun startHost() {
        // A fresh directory for each test; stopHost deletes it.
        settingsDir = Files.createTempDirectory("settings").toFile()
        AdService.start(settingsDir)
        // setup() drives the Activity to resumed before any ad is started.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        resetConsentFlow()
    }

    /**
     * The consent flow the next start runs (null: none, as once a flow has run in the process); a flow
     * left waiting, which would hold back every later start, is dropped.
     */
    fun resetConsentFlow(flow: ConsentFlow? = null) {
        // Reads private fields by name, so this breaks if those fields are renamed.
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val controller = field(SdkState, "flowController").get(SdkState)
        field(controller, "flow").set(controller, flow)
        field(controller, "presenter").set(controller, null)
        (field(SdkState, "waitingTasks").get(SdkState) as MutableList<*>).clear()
    }

    /** A network whose start failed in an earlier test (adapters outlive a test) starts anew. */
    @Before
    fun resetFailedAdapters() = AdapterRegistry.getAdapters().values.filter { it.state == 4 }.forEach {
        com.velvovik.mediation.MediationAdapter::class.java.getDeclaredField("state").apply { isAccessible = true }.setInt(it, 1)
    }

    @After
    fun stopHost() {
        AdService.stop()
        settingsDir.deleteRecursively()
    }

    /** Runs what both loopers hold, [ms] of fake time later. */
    fun idle(ms: Long = 0) {
        // Main is advanced [ms] of fake time first. The CAS looper runs next, then main again, so
        // tasks CAS posted back to main run in the same call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Found by the thread name that CASHandler gives its thread.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CAS" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is real time. Each pass advances fake time by 0, so delayed tasks run only
        // if the condition itself calls idle with time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; events: $events")
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Settings JSON for [id]: each network entry is (net, its settings) with one floor per ad type,
     * the first listed the highest.
     */
    fun writeSettings(id: String, vararg networks: Pair<String, JSONObject>, extra: JSONObject = JSONObject()) {
        val priorities = JSONArray()
        val floors = JSONArray()
        networks.forEachIndexed { i, (net, settings) ->
            priorities.put(JSONObject().put("net", net).put("label", net).put("lvl", 0).put("settings", settings))
            // Floors go 10.0, 9.0, 8.0, … in listing order, and the same array is used for all
            // three ad types.
            floors.put(10.0 - i)
        }
        val json = JSONObject().put("countryCode", "US").put("consentMode", 0).put("priorities", priorities)
            .put("bannerFloors", floors).put("interstitialFloors", floors).put("rewardedFloors", floors)
        // put replaces, so [extra] overrides the defaults written above.
        extra.keys().forEach { json.put(it, extra.get(it)) }
        File(settingsDir, "$id.json").writeText(json.toString())
    }

    fun startManager(id: String): Pair<MediationManager, () -> InitialConfiguration?> {
        var config: InitialConfiguration? = null
        val manager = CAS.buildManager().withManagerId(id)
            .withInitListener { config = it }
            .initialize(activity)
        waitFor("initialization of $id") { config != null }
        // The lambda reads config when called, so it returns values that arrive later.
        return manager to { config }
    }

    /** Records the load events of [manager] in [events]: "loaded Interstitial", "failed Rewarded: message". */
    fun recordLoads(manager: MediationManager) = manager.onAdLoadEvent.add(object : AdLoadCallback {
        override fun onAdLoaded(type: AdType) { events += "loaded $type" }
        override fun onAdFailedToLoad(type: AdType, error: String?) { events += "failed $type: $error" }
    })

    /** A show callback recording in [events]: "shown <network>", "paid", "show failed: <message>", "clicked", "completed", "closed". */
    fun showCallback(onShown: () -> Unit = {}) = object : AdPaidCallback {
        override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.network}"; onShown() }
        override fun onAdRevenuePaid(ad: AdStatusHandler) { events += "paid" }
        override fun onShowFailed(message: String) { events += "show failed: $message" }
        override fun onClicked() { events += "clicked" }
        override fun onComplete() { events += "completed" }
        override fun onClosed() { events += "closed" }
    }

    /** The view under [root] showing [text]. */
    fun findText(root: android.view.View, text: String): android.view.View? = when {
        root is android.widget.TextView && root.text.toString() == text -> root
        root is android.view.ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
        else -> null
    }

    /** CAS.settings outlive a test: each test leaves the values the next one starts from. */
    @After
    fun resetSettings() = with(CAS.settings) {
        loadingMode = 2
        bannerRefreshInterval = 30
        interstitialInterval = 0
        mutedAdSounds = false
        debugMode = false
        userConsent = 0
        ccpaStatus = 0
        taggedAudience = 0
    }

    /** The adapter of [net] is made anew on its next use (adapters outlive a test). */
    fun freshAdapter(net: String) = (AdapterRegistry::class.java.getDeclaredField("adapters").apply { isAccessible = true }
        .get(AdapterRegistry) as MutableMap<*, *>).remove(net)

    /**
     * Starts [id] (manual loading) listing [net] alone with [keys], privacy [consent], [ccpa] and a children audience;
     * its adapter is made anew (adapters outlive a test), so it initializes with these.
     */
    fun startNetwork(id: String, net: String, consent: Int, ccpa: Int, vararg keys: Pair<String, Any>): MediationManager {
        freshAdapter(net)
        // Set after the adapter is dropped and before the start, so the new adapter initializes
        // with these values.
        CAS.settings.run { userConsent = consent; ccpaStatus = ccpa; taggedAudience = 1; loadingMode = 5; interstitialInterval = 0 }
        writeSettings(id, net to JSONObject(keys.toMap()))
        return startManager(id).first.also { recordLoads(it) }
    }

    /** Loads and shows each of [types] through [m]: loaded, shown by [net], paid, completed (rewarded), closed. */
    fun showFullscreen(m: MediationManager, net: String, types: List<AdType> = listOf(AdType.Interstitial, AdType.Rewarded)) =
        types.forEach { type ->
            events.clear()
            val inter = type == AdType.Interstitial
            if (inter) m.loadInterstitial() else m.loadRewardedAd()
            waitFor("$net $type loaded") { "loaded $type" in events }
            if (inter) m.showInterstitial(activity, showCallback()) else m.showRewardedAd(activity, showCallback())
            // The wait also ends on a show failure, so a failure shows up in the assertion rather
            // than as a timeout.
            waitFor("$net $type closed") { events.any { it == "closed" || it.startsWith("show failed") } }
            // The exact order is checked; "completed" is expected only for rewarded.
            assertEquals(listOfNotNull("loaded $type", "shown $net", "paid", "completed".takeUnless { inter }, "closed"), events)
        }

    /** A code banner of [m] on screen: loaded, presented by [net], clicked; then destroyed. */
    fun showBanner(m: MediationManager, net: String) {
        events.clear()
        val view = CASBannerView(activity, m).apply { isAutoloadEnabled = true } // loads once on screen
        view.adListener = object : AdViewListener {
            override fun onAdViewLoaded(view: CASBannerView) { events += "loaded" }
            override fun onAdViewFailed(view: CASBannerView, error: AdError) { events += "banner failed ${error.message}" }
            override fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) { events += "presented ${info.network}" }
            override fun onAdViewClicked(view: CASBannerView) { events += "clicked" }
        }
        activity.setContentView(view)
        // Each pass moves fake time on 20 ms, so delayed banner work gets to run.
        waitFor("$net banner") { idle(20); "presented $net" in events }
        // Clicks the banner's first child, the view it presents.
        view.getChildAt(0).performClick()
        waitFor("$net banner click") { "clicked" in events }
        assertEquals(listOf("loaded", "presented $net", "clicked"), events)
        view.destroy()
    }
}
