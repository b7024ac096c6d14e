// Stand-in for the Pangle SDK (interstitial ads): show posts showed then dismissed.
package com.bytedance.sdk.openadsdk.api.interstitial

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.pagLoad

class PAGInterstitialRequest

interface PAGInterstitialAdLoadListener : PAGLoadListener<PAGInterstitialAd>

interface PAGInterstitialAdInteractionListener : PAGInteractionListener

class PAGInterstitialAd(slot: String) : PAGAd(slot) {
    /**
     * Nothing is displayed in this stub, unlike Pangle, which opens a full-screen ad.
     */
    fun show(activity: Activity) {
        play()
    }

    companion object {
        @JvmStatic
        fun loadAd(slot: String, request: PAGInterstitialRequest, listener: PAGInterstitialAdLoadListener) =
            pagLoad(PAGInterstitialAd(slot), listener)
    }
}
