/*
 * Builds the consent bottom sheet and chooses which presenter runs the consent flow. createDialog
 * reaches the Material bottom sheet only through reflection, so it works whether or not that class
 * is present, and falls back to SimpleBottomSheetDialog with the same settings. createPresenter
 * picks UmpConsentPresenter when the UMP class loads and the mode or stored IAB data call for it,
 * and ConsentDialogPresenter otherwise.
 */
package com.velvovik.internal.consent

import android.app.Dialog
import android.content.Context
import android.preference.PreferenceManager
import com.velvovik.sdk.android.R
import com.cleversolutions.ads.ConsentFlow

internal object ConsentDialogFactory {

    fun createDialog(context: Context): Dialog {
        // Any Throwable from the reflective path, such as a missing class or method, selects the
        // fallback dialog.
        return try {
            // BottomSheetDialog with Material library
            createBottomSheetDialog(context)
        } catch (_: Throwable) {
            SimpleBottomSheetDialog(context).apply {
                setCancelable(false)
                dismissWithAnimation = true
                setContentView(R.layout.cas_consent_layout)
                behavior.setDraggable(false)
                behavior.setState(3) // Expanded
            }
        }
    }

    private fun createBottomSheetDialog(context: Context) : Dialog {
        val dialog = (Class.forName("com.google.android.material.bottomsheet.BottomSheetDialog")
            as Class<Dialog>)
            .getConstructor(Context::class.java).newInstance(context)

        dialog.javaClass.getMethod("setCancelable", Boolean::class.javaPrimitiveType)
            .invoke(dialog, false)
        dialog.javaClass.getMethod("setDismissWithAnimation", Boolean::class.javaPrimitiveType)
            .invoke(dialog, true)

        dialog.javaClass.getMethod("setContentView", Int::class.javaPrimitiveType)
            .invoke(dialog, R.layout.cas_consent_layout)

        // getBehavior is looked up on the dialog's runtime class, and setDraggable and setState on
        // the behavior's class, so all of them must exist at runtime or the fallback is used.
        val behavior = dialog.javaClass.getMethod("getBehavior").invoke(dialog)
        behavior.javaClass.getMethod("setDraggable", Boolean::class.javaPrimitiveType)
            .invoke(behavior, false)
        behavior.javaClass.getMethod("setState", Int::class.javaPrimitiveType)
            .invoke(behavior, 3) // Expanded

        return dialog
    }

    fun createPresenter(flow: ConsentFlow, consentMode: Int, context: Context): ConsentPresenter {
        var umpClass: Class<*>? = null
        try {
            umpClass = Class.forName("com.google.android.ump.UserMessagingPlatform")
        } catch (_: Throwable) { }

        // UMP needs its class present and either consentMode 2 or an IABTCF_VendorConsents key in
        // the default preferences; for example, mode 1 with no such key gives
        // ConsentDialogPresenter.
        if (umpClass != null && (consentMode == 2 ||
                    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
                        .contains("IABTCF_VendorConsents"))
        ) {
            // An Exception while building the UMP presenter falls through to the built-in
            // presenter.
            try {
                return createUmpPresenter(flow, context)
            } catch (_: Exception) { }
        }
        return ConsentDialogPresenter(flow)
    }

    private fun createUmpPresenter(flow: ConsentFlow, context: Context): ConsentPresenter {
        return UmpConsentPresenter(flow, context)
    }

}
