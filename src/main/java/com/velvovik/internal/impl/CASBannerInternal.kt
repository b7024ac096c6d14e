package com.velvovik.internal.impl

/** The banner view as the manager loads it; every BannerAdView is one. */
typealias CASBannerInternal = BannerAdView
