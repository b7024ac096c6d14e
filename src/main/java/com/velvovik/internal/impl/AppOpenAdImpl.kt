/*
 * Implements an app-open ad that loads through the registry's AdMob adapter. The first loadAd
 * stores the context and callback and posts adapter initialization with this object as the
 * listener. onMediationInitialized then picks an ad unit id from demo mode, the live manager, or
 * saved or bundled settings, creates the format adapter and loads on the main thread. Later loads
 * go straight to the cached adapter, and show hands the content callback and immersive flag to it.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdManagerId
import com.velvovik.internal.AdsUtils
import com.velvovik.internal.ManagerSettings
import com.velvovik.internal.services.AdapterRegistry
import com.velvovik.internal.services.ConfigStorage
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager

internal class AppOpenAdImpl : CASAppOpen, MediationInitListener {

    private var manager: MediationManager? = null
    private val managerId: String

    private var adapter: AppOpenAdAdapter? = null

    override var contentCallback: AdCallback? = null

    /**
     * Set by loadAd and cleared in onMediationInitialized.
     */
    private var context: Context? = null
    private var waitForConsent = false
    /**
     * Pending callback for the first load; each path that hands it on or fails it sets the field
     * to null.
     */
    private var loadCallback: LoadAdCallback? = null
    private var immersiveMode = false

    /**
     * Keeps the manager; the id-only constructor leaves it null, so the manager is looked up by id
     * later.
     */
    constructor(manager: MediationManager) : this(manager.managerID) {
        this.manager = manager
    }

    constructor(managerId: String) {
        this.managerId = managerId
    }

    override fun getManagerId() = managerId

    override fun isAdAvailable(): Boolean {
        return adapter?.isAdAvailable() == true
    }

    override fun loadAd(context: Context, waitForConsent: Boolean, callback: LoadAdCallback?) {
        this.context = context
        this.waitForConsent = waitForConsent
        // Once an adapter exists, loads skip initialization and any earlier pending callback is
        // dropped.
        adapter?.let { adapter ->
            if (SdkState.isDebugMode) {
                Log.d("CAS.AI", "AppOpenAd Begin load adapter ad")
            }
            adapter.loadAd(context, waitForConsent, callback)
            loadCallback = null
            return
        }
        loadCallback = callback

        CASHandler.post {
            initAdapters(context)
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Falls back to the SDK's context when none was stored by loadAd.
        val context = context ?: SdkState.contextService().context
        this.context = null
        val manager = manager as? MediationManagerImpl ?: SdkState.findManager(managerId)
        // Demo id or demo mode wins; with no manager, settings are read from prefs, then assets,
        // then defaults, using the key derived from the id.
        val adUnitId: String? = if (managerId == "demo" ||
            (manager != null && manager.isDemoAdMode())
        ) {
            // Test ad unit used in demo mode
            "ca-app-pub-3940256099942544/3419835294"
        } else if (manager == null) {
            val id = AdManagerId(managerId)
            val key = AdsUtils.getManagerKey(id)
            (ManagerSettings.loadFromPrefs(context, key)
                ?: ManagerSettings.loadFromAssets(context, key)
                ?: ManagerSettings()).adUnitId
        } else {
            manager.settings.adUnitId
        }

        // An empty id or one without a slash fails with error 6 before the adapter is checked.
        if (adUnitId.isNullOrEmpty() || !adUnitId.contains('/')) {
            notifyLoadFailed(AdError(6))
            return
        }
        if (!wrapper.isInitialized()) {
            Log.w("CAS.AI", "AppOpenAd Adapter initialization failed")
            notifyLoadFailed(AdError(0))
            return
        }
        val adapter = wrapper.initAppOpenAd(adUnitId, this)
        if (adapter == null) {
            Log.w("CAS.AI", "AppOpenAd Adapter not supported required format")
            notifyLoadFailed(AdError(0))
            return
        }
        if (SdkState.isDebugMode) {
            Log.d("CAS.AI", "AppOpenAd Adapter initialized")
        }
        this.adapter = adapter
        // The adapter is stored first; the load itself is posted to the main thread.
        CASHandler.main {
            loadAdapterAd(adapter, context)
        }
    }

    override fun show(activity: Activity) {
        val adapter = adapter

        if (adapter != null && adapter.isAdAvailable()) {
            // Recorded with zero revenue before the show is delegated.
            SdkState.recordShow(0.0)
            adapter.show(activity, contentCallback, immersiveMode)
        } else {
            Log.w("CAS.AI", "AppOpenAd Adapter not ready to show")
            // Without a ready adapter the failure goes to the content callback, not the load
            // callback.
            contentCallback?.onShowFailed(AdError(AdError.CODE_NOT_READY).message)
        }
    }

    override fun setImmersiveMode(value: Boolean) {
        immersiveMode = value
    }

    private fun notifyLoadFailed(e: AdError) {
        // Clearing the field before dispatching makes a second failure a no-op.
        loadCallback?.let {
            loadCallback = null
            CASHandler.main { dispatchLoadFailed(it, e) }
        }
    }

    private fun dispatchLoadFailed(callback: LoadAdCallback, error: AdError) {
        callback.onAdFailedToLoad(error)
    }

    private fun initAdapters(context: Context) {
        SdkState.initialize(context)
        ConfigStorage.addFlag(SdkState.storage, 64)
        // When the registry has no AdMob adapter, the load fails with error 3.
        AdapterRegistry.getAdapters()["AdMob"]?.initialize(this) ?: run {
            Log.w("CAS.AI", "AppOpenAd Adapter not found in build")
            notifyLoadFailed(AdError(3))
        }
    }

    private fun loadAdapterAd(
        adapter: AppOpenAdAdapter,
        context: Context
    ) {
        if (SdkState.isDebugMode) {
            Log.d("CAS.AI", "AppOpenAd Begin load adapter ad")
        }
        // Passes the callback stored by the first load, then clears it so later failures cannot
        // reach it.
        adapter.loadAd(context, waitForConsent, loadCallback)
        loadCallback = null
    }

}
