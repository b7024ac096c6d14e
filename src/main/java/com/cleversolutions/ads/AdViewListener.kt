package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView) {}

    fun onAdViewFailed(view: CASBannerView, error: AdError) {}

    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {}

    fun onAdViewClicked(view: CASBannerView) {}
}
