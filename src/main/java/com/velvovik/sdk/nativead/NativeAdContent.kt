package com.velvovik.sdk.nativead

import android.view.View
import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

/**
 * A network's native ad, rendered into a banner-sized [NativeAdTemplate]. Subclasses supply the
 * assets and register the view with their SDK for impressions and clicks.
 */
abstract class NativeAdContent {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?

    /** Hands the bound view to the SDK, which tracks impressions and clicks on it. */
    protected open fun registerView(view: NativeAdTemplate) {}

    /** The template with the assets, or null (the load failed) when there is no headline. */
    fun loadAdToView(agent: MediationBannerAgent, size: AdSize): View? {
        val title = headline
        // An empty headline counts as missing. Failures are reported at once on the calling
        // thread.
        if (title.isNullOrEmpty()) {
            agent.onAdFailedToLoad("Native ad has no headline", 0)
            return null
        }
        return try {
            val view = NativeAdTemplate(agent.context, size)
            view.bind(title, body, callToAction)
            registerView(view)
            // Posted to main, so onAdLoaded arrives after the view has been returned.
            CASHandler.main { agent.onAdLoaded() }
            view
        } catch (e: Throwable) {
            // A failure while building, binding or in registerView fails the load, and the view is
            // dropped.
            agent.onAdFailedToLoad(e.toString(), 0)
            null
        }
    }
}
