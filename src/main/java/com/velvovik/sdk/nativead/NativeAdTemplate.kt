/*
 * Builds a fixed view tree in the constructor. It is sized to the AdSize in pixels and centered,
 * and holds one horizontal row: a vertical column with headline and body, then the call-to-action
 * button. bind fills the texts and hides the body or button when its text is empty, so a headline
 * alone can fill the row.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.velvovik.internal.impl.AdContainerLayout

/** The banner-sized layout of a native ad: headline, body and call to action. */
class NativeAdTemplate(context: Context, size: AdSize) : AdContainerLayout(context, null, 0, 0) {
    val headlineView = TextView(context)
    val bodyView = TextView(context)
    val callToActionView = Button(context)

    init {
        // Width and height are the AdSize converted to pixels for this context.
        layoutParams = LayoutParams(size.widthPixels(context), size.heightPixels(context), Gravity.CENTER)
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        headlineView.setSingleLine()
        // The headline stays on one line, and longer text is cut with a marquee ellipsis.
        headlineView.ellipsize = TextUtils.TruncateAt.MARQUEE
        bodyView.maxLines = 2
        texts.addView(headlineView)
        texts.addView(bodyView)
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        // Zero width with weight 1 gives the text column all the width the button leaves.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(callToActionView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(row, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun bind(headline: String, body: String?, callToAction: String?) {
        headlineView.text = headline
        bodyView.text = body
        // A null or empty body is GONE, so it takes no space, and the same holds for the button.
        bodyView.visibility = if (body.isNullOrEmpty()) GONE else VISIBLE
        callToActionView.text = callToAction
        callToActionView.visibility = if (callToAction.isNullOrEmpty()) GONE else VISIBLE
    }
}
