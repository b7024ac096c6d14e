// Stand-in for the Yandex Mobile Ads SDK (native ads, inferred): the assets name the unit;
// bindNativeAd(view) reports the impression on attach and clicks on the view.
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.location.Location
import android.view.View
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.MobileAds

/**
 * The loader answers through MobileAds.fill, so an empty or listed unit id fails, and the request
 * builder drops the age, gender, location and image settings, keeping only the unit id, with no ad
 * fetched over the network.
 */
interface NativeAdEventListener {
    fun onAdClicked()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(data: ImpressionData?)
}

interface NativeAdLoadListener {
    fun onAdLoaded(ad: NativeAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class NativeAdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun setShouldLoadImagesAutomatically(load: Boolean) = this
        fun setAge(age: String) = this
        fun setGender(gender: String) = this
        fun setLocation(location: Location) = this
        fun build() = NativeAdRequestConfiguration(adUnitId)
    }
}

class NativeAd(val adUnitId: String) {
    val title = "Ad $adUnitId"
    val body = "Yandex native ad"
    val callToAction = "Open"
    private var listener: NativeAdEventListener? = null

    fun setNativeAdEventListener(listener: NativeAdEventListener) {
        this.listener = listener
    }

    fun bindNativeAd(view: View) {
        view.setOnClickListener { listener?.onAdClicked() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                listener?.onImpression(ImpressionData())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

class NativeAdLoader(context: Context) {
    private var listener: NativeAdLoadListener? = null

    fun setNativeAdLoadListener(listener: NativeAdLoadListener) {
        this.listener = listener
    }

    fun loadAd(configuration: NativeAdRequestConfiguration) = MobileAds.fill(configuration.adUnitId) { error ->
        if (error == null) listener?.onAdLoaded(NativeAd(configuration.adUnitId)) else listener?.onAdFailedToLoad(error)
    }
}
