// Stand-in for AppLovin SDK (banner view, interstitial, rewarded): shows post displayed (reward) then hidden.
package com.applovin.adview

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.mainPost

class AppLovinFullscreenActivity : Activity()

class AppLovinAdView(sdk: AppLovinSdk, size: AppLovinAdSize, context: Context) : View(context) {
    private var clickListener: AppLovinAdClickListener? = null

    fun setAdClickListener(listener: AppLovinAdClickListener) {
        clickListener = listener
    }

    fun renderAd(ad: AppLovinAd) {
        setOnClickListener { clickListener?.adClicked(ad) }
    }

    fun destroy() {
        clickListener = null
    }

    fun pause() {}

    fun resume() {}
}

object AppLovinInterstitialAd {
    fun create(sdk: AppLovinSdk, activity: Activity) = AppLovinInterstitialAdDialog()
}

class AppLovinInterstitialAdDialog internal constructor() {
    private var displayListener: AppLovinAdDisplayListener? = null

    /**
     * This stub ignores the listener, so interstitial clicks are never reported, unlike AppLovin.
     */
    fun setAdClickListener(listener: AppLovinAdClickListener) {}

    fun setAdDisplayListener(listener: AppLovinAdDisplayListener) {
        displayListener = listener
    }

    fun showAndRender(ad: AppLovinAd) {
        val listener = displayListener
        mainPost {
            listener?.adDisplayed(ad)
            listener?.adHidden(ad)
        }
    }
}

class AppLovinIncentivizedInterstitial private constructor(private val zone: String, private val sdk: AppLovinSdk) {
    private var ad: AppLovinAd? = null

    val isAdReadyToDisplay get() = ad != null

    fun preload(listener: AppLovinAdLoadListener) {
        sdk.adService.load(zone, object : AppLovinAdLoadListener {
            override fun adReceived(ad: AppLovinAd?) {
                this@AppLovinIncentivizedInterstitial.ad = ad
                listener.adReceived(ad)
            }

            override fun failedToReceiveAd(errorCode: Int) = listener.failedToReceiveAd(errorCode)
        })
    }

    /**
     * videoListener and clickListener are ignored in this stub, so no playback or click callbacks
     * come, unlike AppLovin.
     */
    fun show(
        activity: Activity,
        rewardListener: AppLovinAdRewardListener?,
        videoListener: AppLovinAdVideoPlaybackListener?,
        displayListener: AppLovinAdDisplayListener?,
        clickListener: AppLovinAdClickListener?
    ) {
        val ad = ad ?: return
        this.ad = null
        mainPost {
            displayListener?.adDisplayed(ad)
            rewardListener?.userRewardVerified(ad, HashMap())
            displayListener?.adHidden(ad)
        }
    }

    companion object {
        fun create(sdk: AppLovinSdk) = AppLovinIncentivizedInterstitial("", sdk)

        fun create(zoneId: String, sdk: AppLovinSdk) = AppLovinIncentivizedInterstitial(zoneId, sdk)
    }
}
