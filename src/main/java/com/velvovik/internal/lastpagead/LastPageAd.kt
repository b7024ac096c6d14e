/*
 * Serves the app's own LastPageAdContent as an agent that never requests from a network. In a
 * banner, the view is built once and reused. A fullscreen show puts a fresh view with an X button
 * in a full-screen Dialog, and dismissing the Dialog reports the close. The call-to-action reports
 * a click, skips the next app-return ad and opens the destination URL.
 */
package com.velvovik.internal.lastpagead

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.velvovik.internal.services.SdkState
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.NativeAdTemplate
import com.cleversolutions.ads.LastPageAdContent

/**
 * The app's own ad, used when no network fills: headline, text and a button that opens the
 * destination URL. In banners it is the view; fullscreen it is a Dialog with a close button.
 */
internal class LastPageAd(private val content: LastPageAdContent) : MediationBannerAgent("LastPageAd") {
    private var layout: View? = null

    /**
     * There is nothing to fetch, so loading succeeds at once.
     */
    override fun requestAd() {
        onAdLoaded()
    }

    /**
     * Built lazily with the agent's context and size, then kept for later calls.
     */
    override fun getView(): View {
        return layout ?: createView(context).also { layout = it }
    }

    /**
     * Each show builds its own view with the Activity as context, separate from the banner layout.
     * The X button and any other dismissal both end in onAdClosed.
     */
    override fun showAd(activity: Activity) {
        val dialog = Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
        val root = FrameLayout(activity)
        root.addView(createView(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val close = Button(activity)
        close.text = "X"
        close.setOnClickListener { dialog.dismiss() }
        root.addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        dialog.setContentView(root)
        dialog.setOnDismissListener { onAdClosed() }
        dialog.show()
        onAdShown()
    }

    /**
     * The button label is always "Open". Its click uses the context of the clicked view.
     */
    private fun createView(context: Context): View {
        val view = NativeAdTemplate(context, size)
        view.bind(content.headline, content.adText, "Open")
        view.callToActionView.setOnClickListener { openDestination(it.context) }
        view.setBackgroundColor(Color.WHITE)
        return view
    }

    private fun openDestination(context: Context) {
        // The click is counted before the launch, so it is counted even when no app can open the
        // URL.
        onAdClicked()
        // No app-return ad when the user comes back from the browser
        SdkState.owner?.skipNextAds()
        try {
            // NEW_TASK lets a non-Activity context start the browser. A failure such as no handler
            // for the URL only logs a warning.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(content.destinationURL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) {
            warning("Open destination: $e")
        }
    }
}
