// Stand-in for Chartboost SDK (ad callbacks): written from its callers.
package com.chartboost.sdk.callbacks

import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

interface AdCallback {
    fun onAdLoaded(event: CacheEvent, error: CacheError?)
    fun onAdClicked(event: ClickEvent, error: ClickError?)
    fun onAdShown(event: ShowEvent, error: ShowError?)
    fun onImpressionRecorded(event: ImpressionEvent)
    fun onAdRequestedToShow(event: ShowEvent)
}

interface BannerCallback : AdCallback

interface DismissibleAdCallback : AdCallback {
    fun onAdDismiss(event: DismissEvent)
}

interface RewardedCallback : DismissibleAdCallback {
    fun onRewardEarned(event: RewardEvent)
}
