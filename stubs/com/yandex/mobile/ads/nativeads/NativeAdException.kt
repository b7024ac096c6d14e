// Stand-in for Yandex Mobile Ads SDK (native ad error).
package com.yandex.mobile.ads.nativeads

class NativeAdException(message: String) : Exception(message)
