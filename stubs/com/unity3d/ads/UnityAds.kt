// Stand-in for the Unity Ads SDK (init, full-screen load and show; initialize and the privacy flags
// inferred). Test hooks: UnityAds.unfilled += "placement"; UnityAds.held["placement"] = {} keeps
// that load's answer there until the test runs it.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Imitates Unity Ads by posting each answer to the main looper with no network request; show
 * displays nothing and reports start then COMPLETED even for an unloaded placement, where the real
 * SDK plays an ad or reports a show failure.
 */
interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placement: String?)
    fun onUnityAdsFailedToLoad(placement: String?, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowStart(placement: String?)
    fun onUnityAdsShowClick(placement: String?)
    fun onUnityAdsShowComplete(placement: String?, state: UnityAds.UnityAdsShowCompletionState?)
    fun onUnityAdsShowFailure(placement: String?, error: UnityAds.UnityAdsShowError?, message: String?)
}

object UnityAds {
    enum class UnityAdsLoadError { INITIALIZE_FAILED, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    enum class UnityAdsShowError { TIMEOUT, INTERNAL_ERROR }
    enum class UnityAdsShowCompletionState { COMPLETED, SKIPPED }

    @JvmField val unfilled = HashSet<String>()
    @JvmField val held = HashMap<String, () -> Unit>()
    var gdprConsent: Boolean? = null
    var doNotSell: Boolean? = null
    var childDirected: Boolean? = null
    private var isInitialized = false
    val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, gameId: String, callback: (String?) -> Unit) = main.post {
        isInitialized = gameId.isNotEmpty()
        callback(if (isInitialized) null else "Game id is empty")
    }

    @JvmStatic
    fun load(placementId: String, listener: IUnityAdsLoadListener) = main.post {
        when {
            !isInitialized -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialized")
            placementId.isEmpty() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "Empty placement")
            placementId in unfilled -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill")
            placementId in held -> held[placementId] = { listener.onUnityAdsAdLoaded(placementId) }
            else -> listener.onUnityAdsAdLoaded(placementId)
        }
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) = main.post {
        listener.onUnityAdsShowStart(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
