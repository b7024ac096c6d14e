/*
 * Runs one fullscreen show. checkShow turns the manager state, the current show, the interstitial
 * interval and the request state into an error code, and canShow reports any nonzero code to the
 * callback. show picks an agent, becomes the one current content and shows on the main thread,
 * then reloads its source. The agent's events come back through onFailed, onComplete and onClosed.
 * finish releases the agent and lets a waiting consent presenter run. The companion state is
 * shared by every instance, so a second show is refused while one is open.
 */
package com.velvovik.internal.content

import android.app.Activity
import com.velvovik.internal.AdsUtils
import com.velvovik.internal.lastpagead.LastPageAd
import com.velvovik.internal.mediation.MediationRequest
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.util.concurrent.atomic.AtomicLong

/**
 * One fullscreen show: checks, takes the best agent of the request and reports its events.
 */
internal class ContentHelper(
    controller: MediationRequest,
    callback: AdCallback?
) : AdContent(controller, callback) {

    private var errorCode = 0

    /**
     * Stores the result so a later canShow() can report it. show() runs the check again because
     * time may have passed since then.
     */
    fun prepare(screenPosition: Int) {
        errorCode = checkShow()
    }

    /** False after the failure was sent to the callback. */
    fun canShow(): Boolean {
        if (errorCode == 0) return true
        CallbackNotifier(callback).dispatch(1, AdsUtils.errorMessage(errorCode))
        return false
    }

    fun show(activity: Activity) {
        errorCode = checkShow()
        if (!canShow()) return
        val manager = controller.manager ?: return
        // source switches to the interstitial unit as soon as that fallback is tried, even when it
        // then has no agent. Only that unit's failure is cleared and its loading retried
        // afterwards.
        var source = controller
        // A rewarded show falls back to an interstitial when allowed, then to the last page ad.
        val agent = controller.takeAgent(true)
            ?: (if (controller.adType == AdType.Rewarded && CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
                manager.interstitialUnit.also { source = it }.takeAgent(true) else null)
            ?: manager.lastPageAdContent?.let { LastPageAd(it) }
        // No agent from any of the three sources is reported to the callback as not ready.
        if (agent == null) {
            errorCode = AdError.CODE_NOT_READY
            canShow()
            return
        }
        // Set before the show starts, so any other checkShow returns not ready until finish clears
        // it. The interstitial timer also starts now, not when the ad closes.
        currentContent = this
        shownCount++
        interstitialTimer.set(System.currentTimeMillis())
        agent.setContentListener(this)
        // showAd must run on the main thread. An exception there is routed into the agent's own
        // show-failed path.
        CASHandler.main {
            try {
                agent.showAd(activity)
            } catch (e: Throwable) {
                agent.showFailed(e.toString())
            }
        }
        // Preload the next ad
        source.clearFailure()
        source.retryAutomatic()
    }

    /**
     * A show failure is logged on the agent, reported with code 1 and ends the show.
     */
    override fun onFailed(agent: MediationAgent, error: String) {
        super.onFailed(agent, error)
        agent.warning("Show failed: $error")
        CallbackNotifier(callback).dispatch(1, error)
        finish(agent)
    }

    /**
     * The completion event is sent only for rewarded ads and only while the show is open.
     */
    fun onComplete(agent: MediationAgent) {
        if (!isFinished() && controller.adType == AdType.Rewarded) CallbackNotifier(callback).dispatch(2, Unit)
    }

    /**
     * After a failure has finished the show, a later close is not reported a second time.
     */
    fun onClosed(agent: MediationAgent) {
        if (isFinished()) return
        agent.log("Closed")
        CallbackNotifier(callback).dispatch(3, Unit)
        finish(agent)
    }

    private fun finish(agent: MediationAgent) {
        setFinished()
        if (currentContent == this) currentContent = null
        agent.setContentListener(null)
        // Disposal is posted to CASHandler rather than run inside the agent's own callback.
        CASHandler.post { agent.safeDisposeAd() }
        // A consent flow that waited for this ad to close may show now.
        SdkState.consentController().presenter?.let { CASHandler.main(it) }
    }

    /**
     * Checks run in order, and the first match wins. A missing manager, an uninitialized manager
     * or a disabled type gives 1002. For interstitials with an interval of 30 s and a last show at
     * time t, a show at t + 20 s finds t + 30000 >= t + 20000 and gets not ready.
     */
    private fun checkShow(): Int {
        val manager = controller.manager ?: return 1002
        val interval = CAS.settings.interstitialInterval
        return when {
            !manager.isInitialized || !manager.isEnabled(controller.adType) -> 1002
            currentContent != null -> AdError.CODE_NOT_READY
            controller.adType == AdType.Interstitial && interval > 0 &&
                    interstitialTimer.get() + interval * 1000L >= System.currentTimeMillis() -> AdError.CODE_NOT_READY
            !controller.canLoad() -> AdError.CODE_NOT_READY
            else -> 0
        }
    }

    companion object {
        /**
         * Read and written from the main thread and the CAS thread, so it is volatile.
         */
        @Volatile
        private var currentContent: ContentHelper? = null

        /**
         * Counts every show of all instances, including fallbacks.
         */
        var shownCount = 0
            private set

        /** Time of the last fullscreen show, in ms. */
        val interstitialTimer = AtomicLong()

        fun getLastShownTime() = interstitialTimer

        fun getCurrentContent() = currentContent

        fun shownContent() = currentContent
    }
}
