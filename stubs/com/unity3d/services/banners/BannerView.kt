// Stand-in for the Unity Ads SDK (banners): a plain View of the requested size; shown is reported
// when it is attached to a window, clicks on it reach the listener.
package com.unity3d.services.banners

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.unity3d.ads.UnityAds

/**
 * Draws no ad content; load answers on the main looper from UnityAds.unfilled without the
 * initialization check that UnityAds.load makes, and onBannerLeftApplication is never called.
 */
enum class BannerErrorCode { NO_FILL, INVALID_REQUEST }

class BannerErrorInfo(val errorMessage: String?, val errorCode: BannerErrorCode)

class UnityBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic fun getStandard() = UnityBannerSize(320, 50)
        @JvmStatic fun getLeaderboard() = UnityBannerSize(728, 90)
    }
}

class BannerView(activity: Activity, private val placementId: String, size: UnityBannerSize) : View(activity) {
    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView?)
        fun onBannerShown(bannerAdView: BannerView?)
        fun onBannerClick(bannerAdView: BannerView?)
        fun onBannerFailedToLoad(bannerAdView: BannerView?, error: BannerErrorInfo?)
        fun onBannerLeftApplication(bannerAdView: BannerView?)
    }

    var listener: IListener? = null

    init {
        val d = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * d).toInt(), (size.height * d).toInt())
        setOnClickListener { listener?.onBannerClick(this) }
    }

    fun load() = UnityAds.main.post {
        when (placementId) {
            "" -> listener?.onBannerFailedToLoad(this, BannerErrorInfo("Empty placement", BannerErrorCode.INVALID_REQUEST))
            in UnityAds.unfilled -> listener?.onBannerFailedToLoad(this, BannerErrorInfo("No fill", BannerErrorCode.NO_FILL))
            else -> listener?.onBannerLoaded(this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onBannerShown(this)
    }

    fun destroy() {
        listener = null
    }
}
