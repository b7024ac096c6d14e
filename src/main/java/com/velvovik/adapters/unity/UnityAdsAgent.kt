/*
 * Loads and shows one Unity Ads placement through the static UnityAds API, acting as both load
 * listener and show listener, and maps Unity results to MediationAgent events. requestAd goes
 * through requestMainThread, and its onRequestMainThread callback calls UnityAds.load. No ad
 * object is kept; loading and showing rely on the placement id alone.
 */
package com.velvovik.adapters.unity

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError

internal class UnityAdsAgent(placementId: String) : MediationAgent(placementId),
    IUnityAdsLoadListener, IUnityAdsShowListener {

    override fun onUnityAdsAdLoaded(placement: String?) {
        onAdLoaded()
    }

    override fun onUnityAdsFailedToLoad(placement: String?, error: UnityAdsLoadError?, message: String?) {
        // Load errors map to codes: no fill gives 3, an invalid argument gives 6 with the message,
        // and a timeout gives 2. Any other error gives 0 with the message, while an initialize
        // failure also passes 120000 as a third argument.
        when {
            error === UnityAdsLoadError.NO_FILL ->
                onAdFailedToLoad(3)
            error === UnityAdsLoadError.INVALID_ARGUMENT ->
                onAdFailedToLoad(message, 6)
            error === UnityAdsLoadError.INITIALIZE_FAILED ->
                onAdFailedToLoad("Not initialized", 0, 120000)
            error === UnityAdsLoadError.TIMEOUT ->
                onAdFailedToLoad(2)
            else ->
                onAdFailedToLoad(message, 0)
        }
    }

    override fun onUnityAdsShowStart(placement: String?) {
    }

    override fun onUnityAdsShowClick(placement: String?) {
        onAdClicked()
    }

    override fun onUnityAdsShowComplete(placement: String?, state: UnityAdsShowCompletionState?) {
        // Completion is reported only for the COMPLETED state, but close fires for every state;
        // for example, a non-completed show closes without completion.
        if (state === UnityAdsShowCompletionState.COMPLETED) {
            onAdCompleted()
        }
        onAdClosed()
    }

    override fun onUnityAdsShowFailure(placement: String?, error: UnityAdsShowError?, message: String?) {
        // Failures for another placement id, or with a null error or message, are dropped.
        if (placement != placementId || error == null || message == null) return

        // Timeouts and internal errors are not reported as show failures
        if (error === UnityAdsShowError.TIMEOUT || error === UnityAdsShowError.INTERNAL_ERROR
            || message.contains("Show Invocation Timeout")
        ) return

        showFailed(error.name + " " + message)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        UnityAds.load(placementId, this)
    }

    override fun showAd(activity: Activity) {
        if (activity.isFinishing) {
            showFailed("Target activity is finishing")
        } else {
            // onAdShown is signalled before UnityAds.show is called, because onUnityAdsShowStart
            // does nothing.
            onAdShown()
            UnityAds.show(activity, placementId, this)
        }
    }
}
