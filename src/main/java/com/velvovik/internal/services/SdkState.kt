/*
 * Process-wide singleton the rest of the SDK reads for shared services: context holder, privacy
 * state, preferences storage, event sender and price formatter. initialize sets up context,
 * storage and privacy once per Application; storage stays unset until then. Managers register
 * weakly and are looked up by id. Tasks that arrive while the consent flow has a presenter are
 * queued and posted to the CASHandler thread when the flow finishes. Several getters return the
 * same objects under other names.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.velvovik.internal.consent.ConsentFlowController
import com.velvovik.internal.content.ContentHelper
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.ManagerBuilderImpl
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Shared state of the SDK: debug flag, context, privacy, test mode, the running managers, the
 * app-return owner and the tasks waiting for the consent flow.
 */
object SdkState {

    @Volatile
    @get:JvmName("getDebugModeFlag")
    @set:JvmName("setDebugModeFlag")
    var isDebugMode = false
        set(value) {
            field = value
            AdapterRegistry.applyDebugMode(value)
        }

    fun isDebugMode() = isDebugMode

    val isLogEnabled: Boolean
        get() = isDebugMode

    val priceFormat = PriceFormat()

    val formatForPrice
        get() = priceFormat

    val contextHolder = ContextService()

    @JvmName("contextHolderFn")
    fun getContextHolder() = contextHolder

    fun contextService() = contextHolder

    fun getConnectivity() = contextHolder

    val consent = PrivacyState()

    fun privacy() = consent

    /** Null until the first manager decides it. */
    @Volatile
    var testAdMode: Boolean? = null

    val demoAdMode
        get() = testAdMode

    fun consentTestMode() = testAdMode

    val eventSender = EventSender()

    lateinit var storage: SharedPreferences
        private set

    private var application: Context? = null
    private var appId = ""
    private val flowController = ConsentFlowController()
    private val waitingTasks = ArrayList<Runnable>()
    private val managers = ArrayList<WeakReference<MediationManagerImpl>>()

    @Volatile
    private var appReturnOwner: ManagerOwner? = null

    val owner: ManagerOwner?
        get() = appReturnOwner

    fun setOwner(value: ManagerOwner?) {
        appReturnOwner = value
    }

    /** Once per Application. */
    @Synchronized
    fun initialize(context: Context) {
        // Compares by identity with the application context, so a call from any Activity of the
        // same app returns early; the order below matters, since storage needs the context and
        // privacy loading needs storage.
        if (application === context.applicationContext) return
        application = context.applicationContext
        contextHolder.init(context)
        storage = ConfigStorage.getPrefs(contextHolder.context)
        consent.load(storage)
    }

    internal fun consentController() = flowController

    fun updateUiContext(activity: Activity) {
        contextHolder.setActivity(activity)
        flowController.presenter?.updateUiContext(activity)
    }

    fun checkTestMode(context: Context, testMode: Boolean): Boolean {
        // The first decision sticks: e.g. a first call with true stores true, and a later call
        // with false still returns true.
        return testAdMode ?: testMode.also { testAdMode = it }
    }

    /** Test configuration given by the system property `velvovik.<name>`, e.g. testMediationData. */
    fun getTestString(name: String): String? = System.getProperty("velvovik.$name")

    fun getAppId() = appId

    fun setBuilder(builder: ManagerBuilderImpl) {
        appId = builder.managerId
        flowController.applyFlow(builder.consentFlow)
    }

    fun attachManager(manager: MediationManagerImpl) {
        synchronized(managers) { managers.add(WeakReference(manager)) }
    }

    /** The settings are final here: apply their intervals and start the consent flow. */
    fun onSettingsReady(manager: MediationManagerImpl) {
        (CAS.settings as? AdsSettingsImpl)?.applyRemoteSettings(contextHolder.context, manager.settings)
        flowController.configure(manager)
    }

    fun findManager(id: String): MediationManagerImpl? = synchronized(managers) {
        // References whose manager was collected give null and are skipped; the first live manager
        // with a matching id wins.
        managers.firstNotNullOfOrNull { ref -> ref.get()?.takeIf { it.managerID == id } }
    }

    /** True when the task was queued until the consent flow finishes. */
    fun tryRunTask(task: Runnable) = isPostponed(task)

    fun isPostponed(task: Runnable): Boolean {
        // Without a consent presenter nothing is queued, and the caller runs the task itself.
        if (!flowController.hasPresenter()) return false
        // A task already in the queue is not added again, so it runs once after the flow.
        synchronized(waitingTasks) { if (task !in waitingTasks) waitingTasks.add(task) }
        return true
    }

    fun onConsentFlowFinished() {
        // The queue is copied and cleared under its lock and posted outside it, so tasks queued
        // after the clear wait for the next finish.
        val tasks = synchronized(waitingTasks) { waitingTasks.toList().also { waitingTasks.clear() } }
        for (task in tasks) CASHandler.post(task)
    }

    /**
     * Refresh waits while an ad content is on screen or the consent flow has a presenter.
     */
    fun isRefreshSuspended() = ContentHelper.getCurrentContent() != null || flowController.hasPresenter()

    /** Counts the impressions and sums their revenue in the SDK prefs. */
    @Synchronized
    fun recordShow(revenue: Double) {
        // Both totals are read and written in one edit under the object lock, so two concurrent
        // calls cannot start from the same old count; revenue is summed as a float.
        storage.edit()
            .putInt("pref_impressions", storage.getInt("pref_impressions", 0) + 1)
            .putFloat("pref_revenue", storage.getFloat("pref_revenue", 0f) + revenue.toFloat())
            .apply()
    }

    class PriceFormat {
        /**
         * Always five decimals with a dot, whatever the device locale: 0.0012 gives 0.00120.
         */
        fun format(value: Double): String = String.format(Locale.US, "%.5f", value)
    }
}
