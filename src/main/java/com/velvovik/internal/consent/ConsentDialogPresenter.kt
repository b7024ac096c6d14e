/*
 * Shows the built-in consent bottom sheet and turns the user's choice into a consent result.
 * present either reports the stored consent at once or schedules this Runnable on the main thread,
 * whose run ends in showDialog. showDialog builds the dialog through ConsentDialogFactory and
 * styles it with the theme's primary color and the active regulation. Accept posts 1 and decline
 * posts 2 through postResult, which closes the dialog before the base class hands the result on.
 * present sets forceShow and showDialog reads it, so present must run first.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.PaintDrawable
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velvovik.internal.services.SdkState
import com.velvovik.sdk.android.R
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

/**
 * @param flow The flow with provided settings.
 */
internal class ConsentDialogPresenter(flow: ConsentFlow) : ConsentPresenter(flow), View.OnClickListener {

    /**
     * The dialog currently on screen, kept so that a later showDialog or any postResult can
     * dismiss it.
     */
    private var dialog: Dialog? = null
    private var forceShow = false

    override fun showDialog(activity: Activity) {
        // run can reach showDialog again when the Activity changes, so any earlier dialog is
        // closed first.
        dialog?.dismiss()
        dialog = null
        // Unless forced, under-age users and users whose consent is already stored (not 0) get
        // their stored value without a dialog.
        if (!forceShow && (SdkState.privacy().taggedAudience() == 1 /*is under age*/
            || SdkState.privacy().userConsent() != 0)
        ) {
            // Setup default result if dialog disabled or consent got before.
            postResult(SdkState.privacy().userConsent())
        } else try {
            val newDialog = ConsentDialogFactory.createDialog(activity)
            styleDialog(newDialog, activity)
            newDialog.show()
            dialog = newDialog
        } catch (t: Throwable) {
            Log.e("CAS.AI", "Create GDPR dialog failed: " +
                    t.javaClass.name, t)
            postResult(SdkState.privacy().userConsent())
        }
    }

    private fun styleDialog(dialog: Dialog, context: Context) {
        val value = TypedValue()
        // If colorPrimary does not resolve, the fixed fallback color is used and resolved stays
        // false, which also changes how the accept button is drawn.
        val resolved = context.theme?.resolveAttribute(R.attr.colorPrimary, value, true) == true
        val primary = if (resolved) {
            value.data
        } else 0xFF1976D2.toInt()

        dialog.findViewById<ImageView>(R.id.cas_consent_logo)
            ?.setColorFilter(primary, PorterDuff.Mode.SRC_IN)

        dialog.findViewById<TextView>(R.id.cas_consent_body)?.apply {

            // The body joins the app label with a link from getPrivacyPolicyLink, which uses a
            // default URL when the flow has none.
            val xHtmlBody = StringBuilder()
                .append(context.packageManager.getApplicationLabel(context.applicationInfo))
                .append(" personalizes your advertising experience by showing you ads that our partners believe are more relevant and useful to you. Refer to our <a href=\"")
                .append(getPrivacyPolicyLink())
                .append("\">Privacy Policy</a> for details.")

            // On API 24+ fromHtml takes the blockquote line-break flag. Older versions need the
            // deprecated single-argument form.
            text = if (Build.VERSION.SDK_INT >= 24)
                Html.fromHtml(xHtmlBody.toString(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE)
            else  @Suppress("DEPRECATION") Html.fromHtml(xHtmlBody.toString())

            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(primary)
        }

        dialog.findViewById<Button>(R.id.cas_consent_accept)?.apply {
            setOnClickListener(this@ConsentDialogPresenter)
            // A tint keeps the layout's button background. Without a resolved theme color, or
            // before API 21, the background is replaced by a rounded PaintDrawable in the primary
            // color.
            if (resolved && Build.VERSION.SDK_INT >= 21) {
                backgroundTintList = ColorStateList.valueOf(primary)
            } else {
                background = PaintDrawable(primary).apply {
                    setCornerRadius(100f)
                }
            }
            // Text is white on dark primaries and black on light ones, split at luminance 0.5.
            setTextColor(
                if (Build.VERSION.SDK_INT >= 24) {
                    if (Color.luminance(primary) < 0.5f) Color.WHITE else Color.BLACK
                } else {
                    // This is a weighted sum of the plain channels with no gamma step. Pure red
                    // gives 0.2126, so its text is white; white gives 1.0, so its text is black.
                    val luminance = (0.2126 * (Color.red(primary).toDouble() / 255) +
                            0.7152 * (Color.green(primary).toDouble() / 255) +
                            0.0722 * (Color.blue(primary).toDouble() / 255)).toFloat()
                    if (luminance < 0.5) Color.WHITE else Color.BLACK
                }
            )
        }

        dialog.findViewById<TextView>(R.id.cas_consent_decline)?.apply {
            setOnClickListener(this@ConsentDialogPresenter)
            // Under ccpa the decline label becomes the do-not-sell string; other regulations keep
            // the layout's text.
            if (SdkState.privacy().regulation() == "ccpa") {
                text = resources.getText(R.string.cas_consent_do_not_sell)
            }
        }

        dialog.findViewById<LinearLayout>(R.id.cas_consent_agrees)?.apply {
            addView(createBulletView(context,
                message = "You would like a personalized ad experience",
                icon = R.drawable.cas_megaphone))
            addView(createBulletView(context,
                message = "You help to keep our content free for everyone",
                icon = R.drawable.cas_heart))

            if (SdkState.privacy().regulation() == "ccpa") {
                addView(createBulletView(context,
                    message = "You authorize the sale or sharing of device information",
                    icon = R.drawable.cas_file))
            } else {
                addView(createBulletView(context,
                    message = "You authorize the store or access to device information",
                    icon = R.drawable.cas_file))
            }
        }
    }

    /**
     * The dialog closes for every result, including negative ones that the base class then drops,
     * such as when the controller replaces this presenter.
     */
    override fun postResult(result: Int) {
        dialog?.dismiss()
        super.postResult(result)
    }

    override fun present(context: Context, forceShow: Boolean) {
        this.forceShow = forceShow
        // The check is repeated here so that a stored value is handled right away, with no
        // main-thread hop and no wait for an Activity.
        if (!forceShow && (
                    SdkState.privacy().taggedAudience() == 1 /*is under age*/
                            || SdkState.privacy().userConsent() != 0)) {
            handleResult(SdkState.privacy().userConsent())
        } else {
            CASHandler.main(this)
        }
    }

    /**
     * Only the accept and decline views map to results; clicks from any other view are ignored.
     */
    override fun onClick(view: View?) {
        val result: Int
        when (view?.id) {
            R.id.cas_consent_accept -> {
                result = 1
            }
            R.id.cas_consent_decline -> {
                result = 2
            }
            else -> return
        }

        view?.isEnabled = false
        postResult(result)
    }

    companion object {
        private fun createBulletView(context: Context, message: String, icon: Int): TextView {
            return TextView(context).apply {
                text = message
                setTextColor(Color.BLACK)
                val density = resources.displayMetrics.density
                // Converts 5 dp to pixels: density 2.0 gives 10.5, which truncates to 10 px.
                compoundDrawablePadding = (density * 5 + 0.5f).toInt()
                setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            }
        }
    }
}
