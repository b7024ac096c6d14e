package com.cleversolutions.ads

import android.app.Activity
import com.velvovik.internal.services.SdkState

/**
 * How the consent dialog is asked for. `ConsentFlow(false)` turns the automatic dialog off.
 */
class ConsentFlow(val isEnabled: Boolean = true) {

    /**
     * Gets the user consent once the flow ends: 0 unset, 1 accepted, 2 denied (0 when the flow is off).
     */
    fun interface OnDismissListener {
        fun onConsentFlowDismissed(status: Int)
    }

    var dismissListener: OnDismissListener? = null

    /** The Activity to show the dialog on; null takes the current one. */
    var uiContext: Activity? = null

    var privacyPolicyUrl: String? = null

    fun withDismissListener(listener: OnDismissListener?): ConsentFlow {
        dismissListener = listener
        return this
    }

    fun withUIContext(activity: Activity?): ConsentFlow {
        uiContext = activity
        return this
    }

    fun withPrivacyPolicy(url: String?): ConsentFlow {
        privacyPolicyUrl = url
        return this
    }

    /**
     * Presents the consent flow now, as the start does (asked to show even with stored consent).
     */
    fun show() {
        SdkState.consentController().present(this, true)
    }
}
