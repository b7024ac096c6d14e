// Stand-in for the Pangle SDK (rewarded ads): show posts showed, reward earned, then dismissed.
package com.bytedance.sdk.openadsdk.api.reward

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.pagLoad

class PAGRewardedRequest

class PAGRewardItem

interface PAGRewardedAdLoadListener : PAGLoadListener<PAGRewardedAd>

interface PAGRewardedAdInteractionListener : PAGInteractionListener {
    fun onUserEarnedReward(item: PAGRewardItem?)
    fun onUserEarnedRewardFail(code: Int, message: String?)
}

class PAGRewardedAd(slot: String) : PAGAd(slot) {
    fun show(activity: Activity) {
        // Every show earns the reward here, while Pangle grants it only when the user qualifies.
        play { (interaction as? PAGRewardedAdInteractionListener)?.onUserEarnedReward(PAGRewardItem()) }
    }

    companion object {
        @JvmStatic
        fun loadAd(slot: String, request: PAGRewardedRequest, listener: PAGRewardedAdLoadListener) =
            pagLoad(PAGRewardedAd(slot), listener)
    }
}
