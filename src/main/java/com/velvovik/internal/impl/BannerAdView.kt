/*
 * Hosts one banner ad in a ViewGroup: requests content through a MediationManagerImpl, displays
 * the ContentCallbackImpl the manager hands back, and reports loaded, failed, clicked and paid
 * events to adListener. A load posts a ManagerTask, and the manager answers through onBannerReady
 * or onBannerEmpty. The displayed content later signals onLoaded or onFailedToLoad. Visibility
 * changes route into updateRefreshState, which attaches the content and starts a self-rescheduling
 * RefreshTask that counts refreshCountdown down and triggers the next load. Work that touches
 * content or the listener is re-posted through CASHandler.main, and the loading and adReady flags
 * keep loads from stacking.
 */
package com.velvovik.internal.impl

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.content.ContentCallbackImpl
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.mediation.AdLoadListener
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdViewListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

open class BannerAdView(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : ViewGroup(context, attrs, defStyleAttr), AdLoadListener, AdPaidCallback {

    /**
     * Only a MediationManagerImpl is kept; any other manager leaves managerImpl null, so the
     * getter falls back to CAS.manager.
     */
    constructor(context: Context, mediationManager: MediationManager?) : this(context, null, 0) {
        managerImpl = mediationManager as? MediationManagerImpl
    }

    var gravity: Int = Gravity.CENTER
        set(value) {
            field = value
            requestLayout()
        }

    private var refreshIntervalOverride = -1
    /**
     * A negative override means the global CAS setting applies. Values under 6 are stored as 0, so
     * 4 becomes 0 and disables refresh. Only an exact 0 cancels the running job; any other value
     * restarts the countdown at the stored seconds.
     */
    open var refreshInterval: Int
        get() = if (refreshIntervalOverride < 0) {
            CAS.settings.bannerRefreshInterval
        } else refreshIntervalOverride
        set(value) {
            val sec = if (value < 6) 0 else value
            refreshIntervalOverride = sec
            if (value == 0) {
                refreshJob?.cancel()
                refreshJob = null
            } else {
                refreshCountdown = sec
            }
        }

    private var adSize: AdSize? = null

    /**
     * Compared through the getter, so setting BANNER while adSize is null counts as unchanged. A
     * real change clears the shown ad and reloads when autoload is on. An unchanged size only
     * triggers a load if nothing is ready.
     */
    open var size: AdSize
        get() = adSize ?: AdSize.BANNER
        set(newSize) {
            val changed = size != newSize
            adSize = newSize

            if (changed) {
                clearAd(AdError.CODE_NOT_READY, isAutoloadEnabled)
            } else if (!isAdReady() && isAutoloadEnabled) {
                if (SdkState.isDebugMode()) {
                    Log.v("CAS.AI", "BannerView$size Try load ad after Size changed")
                }
                loadAd()
            }
        }

    open var isAutoloadEnabled = CAS.settings.loadingMode != 5

    /**
     * The ad is loading to presentation.
     */
    private var loading = false

    /**
     * Request to load a new ad once the view is hidden.
     */
    private var reloadPending = false

    /**
     * Holds the view weakly, so a pending tick doesn't keep a discarded banner alive.
     */
    private val refreshTask = RefreshTask(WeakReference(this))

    private var refreshJob: CASJob? = null

    /**
     * Reference to displayed Ad. Null if banner is empty.
     */
    private var content: ContentCallbackImpl? = null

    /**
     * Set while a loaded ad is waiting to be displayed.
     */
    private val adReady = AtomicBoolean(false)

    /**
     * The remaining seconds before the current banner is refreshed.
     */
    private var refreshCountdown = -1

    /**
     * Cache of current view reference to manager.
     */
    private var managerImpl: MediationManagerImpl? = null

    /**
     * Lazily falls back to CAS.manager. If that isn't a MediationManagerImpl, the result stays
     * null and the lookup repeats on the next access. Setting a different manager loads at once
     * when autoload is on and no ad is ready.
     */
    open var manager: MediationManager?
        get() {
            if (managerImpl == null) {
                managerImpl = CAS.manager as? MediationManagerImpl
            }
            return managerImpl
        }
        set(mediationManager) {
            if (managerImpl != mediationManager) {
                val impl = mediationManager as? MediationManagerImpl
                managerImpl = impl
                if (impl != null && !isAdReady() && isAutoloadEnabled) {
                    if (SdkState.isDebugMode()) {
                        Log.v("CAS.AI", "BannerView$size Try load ad after Mediation manager changed")
                    }
                    loadAd()
                }
            }
        }

    open var adListener: AdViewListener? = null

    private var windowVisible = true

    init {
        if (attrs != null) {
            val a: TypedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyleAttr, 0
            )
            val sizeIndex: Int = a.getInt(R.styleable.CASBannerView_bannerSize, 0)
            a.recycle()
            // Index 0 or an unknown value leaves adSize null, so size falls back to BANNER. In
            // edit mode the adaptive choice uses BANNER instead.
            adSize = when (sizeIndex) {
                1 -> AdSize.getSmartBanner(context)
                2 -> AdSize.BANNER
                3 -> if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
        }

        // Design-time preview only: a placeholder label sized like the ad, using the full screen
        // width for an adaptive size.
        if (isInEditMode) {
            addView(TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Banner View"
                gravity = Gravity.CENTER
            }, (adSize ?: AdSize.BANNER).let {
                if (it.isAdaptive) context.resources.displayMetrics.widthPixels
                else it.widthPixels(context)
            }, (adSize ?: AdSize.BANNER).heightPixels(context))
        }
    }

    /**
     * Counts down the refresh interval while the banner is visible.
     * Returns true to keep the refresh loop running.
     */
    private fun handleVisibleActionLoop(): Boolean {
        // Each call is one tick of RefreshTask. While refresh is suspended, or the content pauses
        // refresh, the loop keeps running without counting down.
        if (!SdkState.isRefreshSuspended()) {
            val target = manager
            if (target != null && !target.isEnabled(AdType.Banner)) {
                if (SdkState.isDebugMode()) {
                    Log.v("CAS.AI", "BannerView$size Refresh ad job canceled: Banner manager is disabled")
                }
                // With banners disabled, the shown ad is cleared, a reload is requested and the
                // loop stops.
                clearAd(1002, true)
                return false
            }
            val ad = content
            if (ad == null) {
                if (SdkState.isDebugMode()) {
                    Log.v("CAS.AI", "BannerView$size Refresh ad job canceled: Banner ad wrapper is lost")
                }
                return false
            }
            if (!ad.isRefreshPaused()) {
                if (refreshInterval < 5) {
                    if (SdkState.isDebugMode()) {
                        Log.v("CAS.AI", "BannerView$size Refresh ad job canceled by user configuration")
                    }
                    return false
                }
                // With an interval of 30, the countdown starts at 30. The 15th tick reaches 15 and
                // destroys the current ad early, and the 31st tick takes it to -1 and loads the
                // next one.
                if (--refreshCountdown == refreshInterval / 2) {
                    ad.destroy()
                }
                if (refreshCountdown < 0) {
                    // A medium rectangle isn't replaced while visible: reloadPending defers the
                    // load until updateRefreshState sees the view hidden.
                    if (size == AdSize.MEDIUM_RECTANGLE) {
                        reloadPending = true
                        return false
                    }
                    loadAd()
                    return false
                }
            }
        }
        return true
    }

    /**
     * Skips the request while a load is in flight; onFailedToLoad, onBannerEmpty, destroy and
     * handleContentLoaded clear loading again.
     */
    private fun loadAd() {
        if (loading) {
            if (SdkState.isDebugMode()) {
                Log.v("CAS.AI", "BannerView$size Already loading")
            }
        } else tryLoadAd()
    }

    /**
     * Bypasses the loading guard; a refused request reaches the listener as an empty banner
     * carrying the returned code.
     */
    open fun loadNextAd() {
        val code = tryLoadAd()
        if (code > -1) {
            if (code == 1002) {
                Log.w("CAS.AI", "BannerView Load ad ignored because CAS are not initialized yet")
            }
            onBannerEmpty(AdError(code))
        }
    }

    /**
     * Returns -1 once the request is posted, or 1002 when no MediationManagerImpl is available.
     * The refresh job is cancelled so no ticks run during the load, and the current content
     * travels with the task.
     */
    internal fun tryLoadAd(): Int {
        val target = manager as? MediationManagerImpl
            ?: return 1002

        refreshJob?.cancel()
        refreshJob = null

        loading = true
        if (SdkState.isDebugMode()) {
            Log.v("CAS.AI", "BannerView$size Load next ad")
        }
        CASHandler.post(target.ManagerTask(11, this, content))
        return -1
    }

    /**
     * Only the agent of the displayed content counts. The argument-less LoadCallbackTask re-runs
     * handleContentLoaded on whatever content is current.
     */
    override fun onLoaded(agent: MediationAgent) {
        if (agent != content?.agent) return
        // Re-apply the displayed content on the main thread.
        CASHandler.main(LoadCallbackTask())
    }

    /**
     * Unhooks the failed agent and clears the banner; the next load follows only when autoload is
     * enabled.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        loading = false
        agent.log("The ad has ended, the next ad is loading.")
        agent.loadListener = null
        clearAd(AdError.CODE_NOT_READY, isAutoloadEnabled)
    }

    /**
     * Shown content is nulled at once and hidden and reloaded through CASHandler.main, where the
     * task either retries via tryLoadAd or reports errorCode. With nothing shown, only loadNext
     * matters.
     */
    private fun clearAd(errorCode: Int, loadNext: Boolean) {
        val old = content
        if (old != null) {
            content = null
            CASHandler.main(LoadCallbackTask(old, AdError(errorCode), loadNext))
        } else if (loadNext) {
            if (SdkState.isDebugMode()) {
                Log.v("CAS.AI", "BannerView$size Try load ad after current ad destroyed")
            }
            loadAd()
        }
    }

    /**
     * Hides the view and hands the shown content back through hideAgent and reload. Resetting
     * loading keeps a later load from being blocked.
     */
    open fun destroy() {
        visibility = GONE
        loading = false

        val old = content
        if (old != null) {
            content = null
            old.hideAgent(this)
            old.reload()
        }
    }

    /**
     * A failed load reaches the listener only when nothing is displayed, so an existing banner
     * stays on screen.
     */
    internal fun onBannerEmpty(error: AdError) {
        loading = false
        if (content == null) {
            CASHandler.main(LoadCallbackTask(error))
        }
    }

    /**
     * adReady marks a ready ad waiting to be displayed; while one is pending, an arriving
     * LastPageAd is dropped instead of replacing it. The old content's listener and callback are
     * detached before the new content is wired to this view.
     */
    internal fun onBannerReady(newContent: ContentCallbackImpl) {
        if (adReady.getAndSet(true) && newContent.agent is LastPageAd) {
            return
        }
        val old = content
        if (old != null) {
            old.setLoadListener(null)
            old.callback = null
        }
        newContent.setLoadListener(this)
        newContent.callback = this
        CASHandler.main { handleContentLoaded(newContent) }
    }

    /**
     * Displays the loaded content on the main thread.
     */
    private fun handleContentLoaded(ad: ContentCallbackImpl) {
        // From here on, isAdReady relies on content alone.
        adReady.set(false)

        val old = content
        if (old != ad) {
            if (old != null) {
                old.hideAgent(this)
                old.reload()
            }
            content = ad
        }

        loading = false
        reloadPending = false
        ad.clearImpressionFlag()

        if (refreshInterval > 0) {
            refreshCountdown = refreshInterval
            if (SdkState.isDebugMode()) {
                Log.v("CAS.AI", "BannerView$size The ad refresh interval has been reset")
            }
        }

        try {
            // Listener exceptions are logged so they can't break the display path.
            adListener?.onAdViewLoaded(this as CASBannerView)
        } catch (e: Throwable) {
            ErrorLogger.logError(e, "BannerView On Banner ready: ", "CAS.AI", e)
        }

        // Attaches the new content and starts or stops the refresh loop according to the current
        // visibility.
        updateRefreshState()
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        adListener?.onAdViewPresented(this as CASBannerView, ad)
    }

    override fun onClicked() {
        adListener?.onAdViewClicked(this as CASBannerView)
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateRefreshState()
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Tracked separately because isShown covers the view hierarchy, not window visibility.
        windowVisible = visibility == VISIBLE
        updateRefreshState()
    }

    private fun updateRefreshState() {
        if (windowVisible && isShown) {
            val ad = content
            val target = manager
            // With banners disabled on the manager, the request is still passed on through
            // tryLoadAd and nothing is attached.
            if (target != null && !target.isEnabled(AdType.Banner)) {
                tryLoadAd()
                return
            }
            if (ad != null && ad.attachToContainer(this)) {
                // Content that won't refresh is destroyed through CASHandler.main with a 10000
                // delay, and no ticks run.
                if (refreshInterval < 5 || !ad.isRefreshable()) {
                    CASHandler.main(10000) {
                        ad.destroy()
                    }
                    refreshJob?.cancel()
                    refreshJob = null
                    return
                }
                if (refreshJob?.isActive != true) {
                    // A countdown already below zero means the interval ran out earlier, so a new
                    // ad is loaded instead of resuming ticks.
                    if (refreshCountdown < 0) {
                        if (SdkState.isDebugMode()) {
                            Log.v("CAS.AI", "BannerView$size Refresh job restored but impression already done.")
                        }
                        loadAd()
                        return
                    }
                    // Only one job runs at a time; the first tick is posted with a 1000 delay and
                    // RefreshTask then reschedules itself.
                    refreshJob = CASHandler.post(1000, refreshTask)
                }
            } else if (isAutoloadEnabled) {
                if (SdkState.isDebugMode()) {
                    Log.v("CAS.AI", "BannerView$size Try load ad after container view presented" +
                            " but Ad not ready")
                }
                loadAd()
            } else {
                onBannerEmpty(AdError(AdError.CODE_NOT_READY))
            }
        } else {
            refreshJob?.cancel()
            refreshJob = null
            content?.hideAgent(this)
            // Picks up a load deferred by the medium-rectangle path now that the ad is off screen;
            // reloadPending stays set if the content isn't refreshable.
            if (reloadPending && refreshInterval > 0) {
                val ad = content
                if (ad != null && ad.isRefreshable()) {
                    reloadPending = false
                    if (SdkState.isDebugMode()) {
                        Log.v("CAS.AI", "BannerView$size Try load new ad on hidden")
                    }
                    loadAd()
                }
            }
        }
    }

    /**
     * True for a displayed ad or for one posted to handleContentLoaded but not yet shown.
     */
    open fun isAdReady(): Boolean = content != null || adReady.get()

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the first child is measured. With none or a GONE child the ad size in pixels is
        // used, and resolveSize then fits the result into the parent's spec.
        val view = getChildAt(0)
        val contentWidth: Int
        val contentHeight: Int
        if (view == null || view.visibility == GONE) {
            // Use the ad size when no content view is shown
            val bannerSize = size
            contentHeight = bannerSize.heightPixels(context)
            contentWidth = bannerSize.widthPixels(context)
        } else {
            measureChild(view, widthMeasureSpec, heightMeasureSpec)
            contentWidth = view.measuredWidth
            contentHeight = view.measuredHeight
        }

        val w = max(contentWidth, suggestedMinimumWidth)
        val h = max(contentHeight, suggestedMinimumHeight)
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val view = getChildAt(0)
        if (view != null && view.visibility != GONE) {
            val width = view.measuredWidth
            val height = view.measuredHeight

            // Vertical centering halves the free height b - t - height and adds paddingTop. BOTTOM
            // honours paddingBottom, and any other value aligns to paddingTop.
            val childTop: Int = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> {
                    paddingTop + max(0, b - t - height) / 2
                }
                Gravity.BOTTOM -> {
                    b - t - height - paddingBottom
                }
                else -> paddingTop
            }
            var childLeft = paddingLeft
            // Centering halves the width left after both paddings: r - l = 400, no padding and a
            // 320-wide child give childLeft 40. RIGHT ignores paddingRight, and other values keep
            // paddingLeft.
            when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> {
                    childLeft += max(0, r - l - childLeft - paddingRight - width) / 2
                }
                Gravity.RIGHT -> {
                    childLeft = r - l - width
                }
            }

            view.layout(childLeft, childTop, childLeft + width, childTop + height)
        }
    }

    private class RefreshTask(private val viewRef: WeakReference<BannerAdView>) : Runnable {

        override fun run() {
            val self = viewRef.get()
                    ?: return

            // Schedule the next tick while the loop should continue
            if (self.handleVisibleActionLoop()) {
                // Storing the job lets updateRefreshState and tryLoadAd cancel the loop between
                // ticks. Once handleVisibleActionLoop returns false, no further tick is posted.
                self.refreshJob = CASHandler.post(1000, this)
            }
        }
    }

    /**
     * Has three modes. It can hide and reload replaced content, then retry or report its error. It
     * can report an error alone. With no arguments, it re-runs handleContentLoaded for the current
     * content.
     */
    private inner class LoadCallbackTask : Runnable {
        private val content: ContentCallbackImpl?
        private val error: AdError?
        private val retry: Boolean

        constructor(content: ContentCallbackImpl?, error: AdError?, retry: Boolean) {
            this.content = content
            this.error = error
            this.retry = retry
        }

        constructor(error: AdError? = null) {
            this.content = null
            this.error = error
            this.retry = false
        }

        override fun run() {
            content?.let {
                it.hideAgent(this@BannerAdView)
                it.reload()
            }

            error?.let {
                if (retry) {
                    // Retrying calls tryLoadAd directly, so it doesn't pass through loadAd's
                    // loading check.
                    tryLoadAd()
                } else {
                    adListener?.onAdViewFailed(this@BannerAdView as CASBannerView, it)
                }
                return
            }

            this@BannerAdView.content?.let {
                handleContentLoaded(it)
            }
        }
    }
}
