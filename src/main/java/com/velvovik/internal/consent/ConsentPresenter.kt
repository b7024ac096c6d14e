/*
 * Base for consent presenters, run on the main thread as a Runnable. run shows the dialog only on
 * a live Activity while no other full-screen content is shown; otherwise it returns and waits for
 * updateUiContext to call it again. postResult posts handleResult, which stores the consent and
 * reports this presenter to the controller.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.content.ContentHelper
import com.velvovik.internal.services.SdkState
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal abstract class ConsentPresenter(
    val flow: ConsentFlow
) : Runnable {

    abstract fun showDialog(activity: Activity)

    abstract fun present(context: Context, forceShow: Boolean)

    open fun handleResult(result: Int) {
        SdkState.privacy().setUserConsent(result)
        SdkState.consentController().onDismissed(this)
    }

    override fun run() {
        val activity = flow.uiContext
        // A missing, finishing or busy Activity just returns; nothing retries until
        // updateUiContext passes a different Activity.
        if (activity == null || activity.isFinishing) {
            if (SdkState.isDebugMode()) {
                Log.d("CAS.AI", "The consent flow is waiting for the Activity.")
            }
            return
        }
        if (ContentHelper.shownContent() != null
            // Skip the AdMob fullscreen ad Activity
            || activity.javaClass.name == "com.google.android.gms.ads.AdActivity"
        ) return

        showDialog(activity)
    }

    fun getPrivacyPolicyLink(): String {
        val link: String? = flow.privacyPolicyUrl
        if (!link.isNullOrEmpty()) {
            return link
        }
        if (SdkState.isDebugMode()) {
            Log.d("CAS.AI", "The consent flow have no link to App's Privacy policy. " +
                    "If you would like to present a link in consent dialog, " +
                    "then call\nCAS.buildManager()" +
                    ".withConsentFlow(ConsentFlow().withPrivacyPolicy(\"url\"))" +
                    ".initialize(this)")
        }
        return "https://velvovik.com/PrivacyPolicyCAS.html"
    }

    fun updateUiContext(activity: Activity) {
        if (activity != flow.uiContext) {
            flow.uiContext = activity
            run()
        }
    }

    fun onActivityClosed(activity: Activity) {
        // Closing the flow's Activity sends -1, which the base postResult drops, so it ends no
        // flow by itself.
        if (activity == flow.uiContext) {
            postResult(-1)
        }
    }

    open fun postResult(result: Int) {
        // Negative results are dropped. Others are handled later through CASHandler.post, not
        // within this call.
        if (result < 0) return
        CASHandler.post {
            handleResult(result)
        }
    }
}
