// Stand-in for the Yandex Mobile Ads SDK (rewarded ads): a FullscreenAd that reports the reward
// before it is dismissed.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.FullscreenAd

class Reward

interface RewardedAdEventListener : AdEventListener {
    fun onRewarded(reward: Reward)
}

class RewardedAd(activity: Activity) : FullscreenAd() {
    fun setRewardedAdEventListener(listener: RewardedAdEventListener) {
        this.listener = listener
    }

    override fun onRewarded() {
        (listener as? RewardedAdEventListener)?.onRewarded(Reward())
    }
}
