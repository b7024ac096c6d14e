/*
 * Owns the consent flow from setup to dismissal and tracks the single active presenter. applyFlow
 * stores a private copy of the caller's flow. configure then reads the consent mode and may
 * present that copy automatically. present swaps in a new presenter from ConsentDialogFactory.
 * Once flow is null, later applyFlow calls are ignored. onDismissed clears the presenter and calls
 * the flow's dismiss listener on the main thread.
 */
package com.velvovik.internal.consent

import android.content.Context
import android.util.Log
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkState
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow

internal class ConsentFlowController {

    private var flow: ConsentFlow? = ConsentFlow()
    /**
     * Stays 1 until configure copies the manager's consentMode; a value of 0 or less blocks
     * presenting.
     */
    private var autoPresentMode: Int = 1
    var presenter: ConsentPresenter? = null
        private set

    fun hasPresenter(): Boolean {
        return presenter != null
    }

    fun applyFlow(info: ConsentFlow?) {
        if (flow == null) return // Ignore the editing of flow after apply
        if (info == null) return

        if (!info.isEnabled) {
            if (SdkState.isDebugMode()) {
                Log.d("CAS.AI", "Auto present Consent flow is disabled")
            }
            // Clear flow to save memory
            flow = null
        } else { // Clone Flow to prevent editing from outside after initialize
            // Only the listener, UI context and privacy link are copied, so later edits to the
            // caller's object have no effect.
            flow = ConsentFlow(true)
                .withDismissListener(info.dismissListener)
                .withUIContext(info.uiContext)
                .withPrivacyPolicy(info.privacyPolicyUrl)
        }
    }

    fun configure(manager: MediationManagerImpl) {
        autoPresentMode = manager.settings.consentMode
        val flow = flow ?: return
        if (flow.isEnabled && autoPresentMode > 0) {
            if (SdkState.isDebugMode()) {
                Log.d("CAS.AI", "The consent flow is presented automatically. " +
                        "If you don't want to ask the user's consent, " +
                        "then call " +
                        "\nCAS.buildManager()" +
                        ".withConsentFlow(ConsentFlow(false))" +
                        ".initialize(this)")
            }
            present(flow, false)
        } else {
            this.flow = null // Clear flow to save memory
        }
    }

    fun present(flow: ConsentFlow, forceShow: Boolean) {
        this.flow = null // Clear flow to save memory
        // When presenting is not allowed, the listener gets 0 at once and no presenter is created.
        if (!flow.isEnabled || autoPresentMode <= 0) {
            flow.dismissListener?.onConsentFlowDismissed(0)
        } else {
            val flowCopy = ConsentFlow(true)
                .withDismissListener(flow.dismissListener)
                .withUIContext(flow.uiContext)
                .withPrivacyPolicy(flow.privacyPolicyUrl)

            val activity = flowCopy.uiContext
            // A given Activity is pushed to SdkState; without one, the current Activity is taken
            // from the context service.
            if (activity != null) {
                SdkState.updateUiContext(activity)
            } else {
                flowCopy.uiContext = SdkState.contextService().getActivityOrNull()
            }
            // activity holds only the flow's own Activity, so an Activity fetched above does not
            // supply this context.
            val context: Context = activity?.applicationContext
                ?: SdkState.contextService().context

            val newPresenter = ConsentDialogFactory.createPresenter(flowCopy, autoPresentMode, context)
            // The new presenter is stored before the old one gets -1, so onDismissed would ignore
            // the old one. postResult drops -1 in any case, while the dialog presenter still
            // closes its dialog.
            val oldPresenter = presenter
            presenter = newPresenter
            oldPresenter?.postResult(-1)
            newPresenter.present(context, forceShow)
        }
    }

    fun onDismissed(dismissed: ConsentPresenter) {
        // Only the current presenter ends the flow; a result from a replaced presenter changes
        // nothing here.
        if (presenter == dismissed) {
            presenter = null
            SdkState.onConsentFlowFinished()

            dismissed.flow.dismissListener?.let {
                CASHandler.main {
                    try {
                        it.onConsentFlowDismissed(SdkState.privacy().userConsent())
                    } catch (e: Throwable) {
                        ErrorLogger.logError(e, "Consent Flow on dismiss listener error: ", "CAS.AI", e)
                    }
                }
            }
        }
    }
}
