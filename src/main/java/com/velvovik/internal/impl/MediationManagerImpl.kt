/*
 * Coordinates one ad manager. It holds the interstitial and rewarded requests and one banner unit
 * per size, loads its settings, and reports initialization to listeners. Most public calls wrap
 * their work in a coded ManagerTask and hand it to CASHandler, and the task's run method
 * dispatches on that code. Startup runs code 1, which calls initWithBuilder. That method picks
 * cached, fallback, default or test settings, then either applies them or starts
 * RemoteSettingsLoader. applyRemoteSettings leads to finishInitialization, which sets initialized,
 * rebuilds the requests and banner units with the final settings and floors, and notifies init
 * listeners through code 15.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.util.Log
import android.view.Gravity
import com.velvovik.internal.AdsUtils
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.RemoteSettingsLoader
import com.velvovik.internal.content.ContentCallbackImpl
import com.velvovik.internal.content.ContentHelper
import com.velvovik.internal.mediation.BannerMediationUnit
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ConfigStorage
import com.velvovik.internal.services.ManagerOwner
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.google.gson.Gson
import java.util.concurrent.Callable

class MediationManagerImpl(builder: ManagerBuilderImpl) : MediationManager, MediationInternalEvents {

    /**
     * Listeners waiting for initialization. Code 15 notifies each one and then clears the event,
     * while code 20 notifies them without clearing.
     */
    val initListeners = CASEvent<InitializationListener>()
    private val adLoadEvent = CASEvent<AdLoadCallback>()
    private val statusEvent = CASEvent<AdStatusListener>()

    /**
     * Set only near the end of finishInitialization. loadBanner reads it to decide whether real
     * banner floors exist yet.
     */
    private var initialized = false

    private var lastPageContent: LastPageAdContent? = null

    private val managerId = builder.managerId

    /**
     * Replaced whole by initWithBuilder or applyRemoteSettings, except in demo mode, where
     * applyRemoteSettings copies selected fields into the current object.
     */
    var settings = ManagerSettings()
        private set

    val isInitialized: Boolean
        get() = initialized

    /**
     * Starts with the default settings and empty floors. finishInitialization swaps in the result
     * of withData, built from the final settings and floors.
     */
    var interstitialUnit = MediationRequest(AdType.Interstitial, settings, FloatArray(0), null)
        private set
    var rewardedUnit = MediationRequest(AdType.Rewarded, settings, FloatArray(0), null)
        private set

    /**
     * Holds one unit per banner size. loadBanner creates them lazily and finishInitialization
     * rebuilds them.
     */
    private var bannerUnits = HashMap<AdSize, BannerMediationUnit>()

    /**
     * Bit set of enabled ad types, changed only by applyEnabledFlag on the task path.
     */
    private var enabledFlags = builder.enabledFlags

    /**
     * Each request gets this manager before the manager is attached to SdkState and before task 1
     * is posted, so initWithBuilder starts with both requests already linked back.
     */
    init {
        builder.initListener?.let { initListeners.add(it) }

        interstitialUnit.manager = this
        rewardedUnit.manager = this

        SdkState.attachManager(this)

        CASHandler.post(ManagerTask(1, builder))
    }

    override fun disableAppReturnAds() {
        CASHandler.runOnCASThread(ManagerTask(17))
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.runOnCASThread(ManagerTask(16, callback))
    }

    override fun getData(
        type: AdType,
        forBidding: Boolean,
        size: AdSize?
    ): List<MediationUnit>? {
        val request = when {
            type === AdType.Interstitial -> interstitialUnit
            type === AdType.Rewarded -> rewardedUnit
            // A null or unknown size finds no banner unit, and the method returns null.
            type === AdType.Banner -> bannerUnits[size]
            else -> null
        } ?: return null
        // Bidding units come from biddingManager and waterfall units from waterfallManager. toList
        // returns a new list, so later changes to these lists do not show in the result.
        val dataList = if (forBidding) request.biddingManager.units
        else request.waterfallManager.getUnits()
        return dataList.toList()
    }

    @Deprecated("Will be removed in the future")
    override fun getInternalRef(type: AdType, forBidding: Boolean, size: AdSize?): Any? {
        val unitList = getData(type, forBidding, size) ?: return null
        // Sized to the unit count. The first element of the returned Pair lines up index for index
        // with the unit list in the second.
        val networkInfos = ArrayList<Any?>(unitList.size)
        for (unit in unitList) {
            networkInfos.add(unit.getNetworkInfo())
        }
        return Pair(networkInfos, unitList)
    }

    override fun getManagerID(): String {
        return managerId
    }

    override fun isDemoAdMode(): Boolean {
        return SdkState.demoAdMode == true
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // Every bit of the type's flag must be set. For example, enabledFlags 5 (binary 101) with
        // flag 2 gives 5 and 2 = 0, so the type counts as disabled.
        return (enabledFlags and flag) == flag
    }

    override fun isFullscreenAdVisible(): Boolean {
        return ContentHelper.getCurrentContent() != null
    }

    override fun isInterstitialReady(): Boolean {
        val interval = CAS.settings.interstitialInterval
        // An interval below 1 second turns the pause off. With an interval of 30 and a last show
        // at time T, the ad is ready only once the clock passes T + 30000 ms.
        val intervalElapsed: Boolean = if (interval < 1) true
        else {
            val pauseTime = ContentHelper.getLastShownTime().get() + interval * 1000L
            pauseTime < System.currentTimeMillis()
        }
        // canLoad is consulted only after the interval check has passed.
        return intervalElapsed && interstitialUnit.canLoad()
    }

    override fun isRewardedAdReady(): Boolean {
        return rewardedUnit.canLoad()
    }

    override fun getOnAdLoadEvent(): CASEvent<AdLoadCallback> {
        return adLoadEvent
    }

    override fun getOnStatusChanged(): CASEvent<AdStatusListener> {
        return statusEvent
    }

    override fun getLastPageAdContent(): LastPageAdContent? {
        return lastPageContent
    }

    override fun loadInterstitial() {
        CASHandler.runOnCASThread(ManagerTask(2))
    }

    override fun loadRewardedAd() {
        CASHandler.runOnCASThread(ManagerTask(3))
    }

    override fun setEnabled(type: AdType, value: Boolean) {
        if (SdkState.isLogEnabled) {
            Log.v("CAS.AI", "Set enabled processing by user of type $type to $value")
        }
        CASHandler.runOnCASThread(ManagerTask(7, type, value))
    }

    override fun setHandler(eventHandler: MediationInternalEvents.Handler?, type: AdType, adSize: AdSize?) {
        when {
            type === AdType.Interstitial -> interstitialUnit
            type === AdType.Rewarded -> rewardedUnit
            type === AdType.Banner -> bannerUnits[adSize]
            else -> null
        }?.eventsHandler = eventHandler
    }

    override fun setLastPageAdContent(value: LastPageAdContent?) {
        var content = value
        // Content with an empty destination URL is logged and stored as null, which clears any
        // earlier content.
        if (content != null && content.destinationURL.isEmpty()) {
            Log.e("CAS.AI", "Last Page Ad should always have a non-empty destination URL. Please fill ad fields and try again to apply the content.")
            content = null
        }
        lastPageContent = content
    }

    override fun showInterstitial(activity: Activity, listener: AdCallback?) {
        showFullscreen(Gravity.NO_GRAVITY, activity, listener)
    }

    override fun showRewardedAd(activity: Activity, listener: AdCallback?) {
        // Unlike showFullscreen, this posts the show without calling prepare or canShow first.
        val content = ContentHelper(rewardedUnit, listener)
        CASHandler.post(ManagerTask(4, content, activity))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.runOnCASThread(ManagerTask(18))
    }

    fun initWithBuilder(builder: ManagerBuilderImpl) {
        // Settings are read from primary storage, then from fallback storage, then taken as
        // defaults, so loadedData is never null below.
        SdkState.setBuilder(builder)

        val context = SdkState.contextHolder.getContext().applicationContext
        val key = AdsUtils.managerKey(this)
        var loadedData = ManagerSettings.Storage.read(context, key)
        if (loadedData == null) {
            loadedData = ManagerSettings.Storage.readFallback(context, key)
            if (loadedData == null) {
                loadedData = ManagerSettings()
            }
        }

        // In test mode the stored data only lends its fromCache flag. Units come from the test
        // string when it is present, and from default settings otherwise.
        if (SdkState.checkTestMode(context, builder.testAdMode)) {
            if (SdkState.isLogEnabled) {
                Log.d("CAS.AI", "Apply DEMO ad data for test")
            }

            val adData = SdkState.getTestString("testMediationData")
            val adSettings = if (adData != null) Gson().fromJson(adData, ManagerSettings::class.java)
            else null

            val testSettings = adSettings ?: ManagerSettings()

            // Floors fall by 0.001 per unit from the first one. With 3 test units, index 0 gives
            // (3 - 0) / 1000 = 0.003, followed by 0.002 and 0.001.
            val floors = FloatArray(testSettings.testUnits.size) { index ->
                (testSettings.testUnits.size - index) / 1000f
            }
            testSettings.bannerFloors = floors
            testSettings.interstitialFloors = floors
            testSettings.rewardedFloors = floors
            settings = testSettings
            testSettings.fromCache = loadedData.fromCache

            if (lastPageContent == null) {
                setLastPageAdContent(LastPageAdContent(
                        "CAS.AI Test Ad",
                        "Nice job! You're displaying test ad from CAS.AI.",
                        "https://site.example",
                        "https://cdn.example/data/bg.jpg",
                        "https://site.example/img/test/round-logo.png"))
            }

            // A test-mode id without a dot skips both the cache and the loader. It goes straight
            // to applyRemoteSettings with null and keeps the test settings.
            if (!managerId.contains('.')) {
                applyRemoteSettings(null)
                return
            }
        } else {
            settings = loadedData
        }

        // Cached data is applied at once. In test mode this copies only the fields listed in
        // applyRemoteSettings onto the test settings.
        if (loadedData.fromCache) {
            if (SdkState.isLogEnabled) Log.d("CAS.AI", "Remote Settings loaded from cache")
            applyRemoteSettings(loadedData)
            return
        }
        if (SdkState.isLogEnabled) Log.d("CAS.AI", "Require update Remote Settings")

        // Otherwise settings are fetched using the current enabled flags, request timeout and
        // debug flag, and this manager is passed to the loader.
        RemoteSettingsLoader(
            context,
            this,
            enabledFlags,
            builder.requestTimeout,
            builder.debug
        ).run()
    }

    /**
     * The show task is posted only when canShow reports true after prepare has applied the screen
     * position.
     */
    fun showFullscreen(screenPosition: Int, activity: Activity, listener: AdCallback?) {
        val content = ContentHelper(interstitialUnit, listener)
        content.prepare(screenPosition)
        if (content.canShow()) {
            CASHandler.post(ManagerTask(4, content, activity))
        }
    }

    internal fun loadBanner(container: CASBannerInternal, event: ContentCallbackImpl?) {
        // An existing unit for the size is reused, so repeated loads for one size share one unit.
        val unit = bannerUnits[container.size]
        if (unit != null) {
            unit.loadAd(container, event)
            return
        }

        val bannerSize = container.size
        // Before initialization a new banner gets empty floors. finishInitialization later
        // rebuilds it with settings.bannerFloors.
        val floors = if (initialized) {
            settings.bannerFloors
        } else FloatArray(0)

        // Create new instance
        val newUnit = BannerMediationUnit(AdType.Banner, settings, floors, bannerSize)
        newUnit.manager = this

        val appId = SdkState.getAppId()
        // The size is saved for the app id before the unit is registered and loaded.
        ConfigStorage.saveBannerSize(appId, bannerSize)

        bannerUnits[bannerSize] = newUnit
        newUnit.loadAd(container, event)
    }

    fun createConfiguration(error: String?): InitialConfiguration {
        // The last argument is true only when the settings hold at least one ad (adCount > 0).
        return InitialConfiguration(error, this, settings.countryCode, settings.adCount > 0)
    }

    fun applyRemoteSettings(result: ManagerSettings?) {
        if (result != null) {
            if (SdkState.isLogEnabled) {
                Log.d("CAS.AI", "Update Remote settings success")
            }
            // In demo mode the test units and floors set by initWithBuilder are kept, and only
            // these app-level fields come from the result.
            if (isDemoAdMode()) {
                with(settings) {
                    appId = result.appId
                    bannerRefresh = result.bannerRefresh
                    interstitialDelay = result.interstitialDelay
                    rewardedDelay = result.rewardedDelay
                    countryCode = result.countryCode
                    prebidKey = result.prebidKey

                    appKey = result.appKey
                    privacy = result.privacy
                    adCacheTime = result.adCacheTime
                }
            } else settings = result
        }
        // This applies the settings and starts the consent flow before finishing, and runs on both
        // the success path and the null result path.
        SdkState.onSettingsReady(this)
        finishInitialization()
    }

    fun finishInitialization() {
        // Code 19 calls this method again. When tryRunTask reports that the task must wait, this
        // call stops here and the rest of initialization runs on that later call.
        val shouldWaitGDPR = SdkState.tryRunTask(ManagerTask(19))

        if (shouldWaitGDPR) return

        if (isDemoAdMode()) {
            val version = CAS.getSDKVersion()
            val enabled = enabledFlags.toString(2)
            Log.e(
                "CAS.AI", "Initialization complete in TEST AD MODE by CAS version: $version" +
                        " for enabled placements: $enabled" +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                        "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            val version = CAS.getSDKVersion()
            val enabled = enabledFlags.toString(2)
            Log.d(
                "CAS.AI", "Initialization complete with id: $managerId" +
                        " by CAS version: $version for enabled placements: $enabled" +
                        " in ${settings.countryCode}"
            )
        }

        // Adapters are registered with the final settings before any unit is rebuilt.
        AdapterRegistry.register(settings)

        // Set before the rebuild, so a banner that loadBanner creates after this point takes
        // settings.bannerFloors directly.
        initialized = true

        // Every banner unit is replaced through withBannerData, and a new map is built instead of
        // editing the old one.
        val banners = HashMap(bannerUnits.mapValues { (_, unit) ->
            unit.withBannerData(settings, settings.bannerFloors)
        })

        bannerUnits = banners

        interstitialUnit = interstitialUnit.withData(
            settings,
            settings.interstitialFloors
        )
        rewardedUnit = rewardedUnit.withData(
            settings,
            settings.rewardedFloors
        )
        // Code 15 is only sent when at least one listener is registered.
        if (initListeners.root != null) {
            CASHandler.awaitMain(0L, ManagerTask(15))
        }
    }

    internal inner class ManagerTask(val type: Int, val arg1: Any? = null, val arg2: Any? = null) :
        Runnable, Callable<Unit> {
        /**
         * Only code 15 does work here. It is run through CASHandler.awaitMain, so init listeners
         * are notified from that handler. Other codes do nothing here.
         */
        override fun call() {
            if (type == 15) { // notify init listeners
                val config = createConfiguration(null)
                val listeners = initListeners
                var listener = listeners.root
                while (listener != null) {
                    // next is read before the callback runs. Each callback's exception is logged,
                    // so the remaining listeners are still notified.
                    val next = listener.next

                    try {
                        listener.value.onCASInitialized(config)
                    } catch (e: Throwable) {
                        Log.e("CAS", "From event", e)
                    }
                    listener = next
                }
                // Clearing after the walk means each listener receives the success configuration
                // once.
                listeners.clear()
            }
        }

        override fun run() {
            when (type) {
                // Codes map to calls as follows: 1 init; 2 and 3 load after clearing the previous
                // failure; 4 show; 7 enable or disable; 11 banner load; 16 to 18 app-return ads;
                // 19 resume initialization; 20 report "No connection".
                1 -> initWithBuilder(arg1 as ManagerBuilderImpl)
                2 -> {
                    interstitialUnit.clearFailure()
                    interstitialUnit.load()
                }
                3 -> {
                    rewardedUnit.clearFailure()
                    rewardedUnit.load()
                }
                4 -> (arg1 as ContentHelper).show(arg2 as Activity)
                7 -> applyEnabledFlag(arg1 as AdType, arg2 as Boolean)
                // arg2 is cast with as?, so a missing callback, or one of another type, becomes
                // null.
                11 -> loadBanner(arg1 as CASBannerInternal, arg2 as? ContentCallbackImpl)
                16 -> {
                    SdkState.setOwner(ManagerOwner(this@MediationManagerImpl, arg1 as AdCallback))
                }
                17 -> {
                    val owner = SdkState.owner
                    // The owner is cleared only when it has no manager or belongs to this manager,
                    // so one manager cannot turn off app-return ads set by another.
                    if (owner?.manager == null || owner.manager == this@MediationManagerImpl) {
                        SdkState.setOwner(null)
                    }
                }
                // Acts on whichever owner is current, regardless of which manager set it.
                18 -> SdkState.owner?.skipNextAds()
                19 -> finishInitialization()
                20 -> {
                    // Listeners are notified with an error configuration but are not cleared, so a
                    // later code 15 notifies them again.
                    val config = createConfiguration("No connection")
                    val listeners = initListeners
                    var listener = listeners.root
                    while (listener != null) {
                        val next = listener.next

                        try {
                            listener.value.onCASInitialized(config)
                        } catch (e: Throwable) {
                            Log.e("CAS", "From event", e)
                        }
                        listener = next
                    }
                }
            }
        }

        private fun applyEnabledFlag(adType: AdType, enabled: Boolean) {
            val flag = adType.toFlag()
            // Enabling sets the bit, saves the new flags for the app id, and retries automatic
            // loading for the matching units.
            if (enabled) {
                enabledFlags = enabledFlags or flag
                val appId = SdkState.getAppId()
                ConfigStorage.saveEnabledFlags(appId, enabledFlags)

                // Flags: 1 banner, 2 interstitial, 4 rewarded
                when (flag) {
                    1 -> bannerUnits.forEach { (_, banner) -> banner.retryAutomatic() }
                    2 -> interstitialUnit.retryAutomatic()
                    4 -> rewardedUnit.retryAutomatic()
                }
            } else enabledFlags = enabledFlags and flag.inv()
        }
    }
}
