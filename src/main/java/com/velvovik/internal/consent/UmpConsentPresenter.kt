/*
 * Runs the consent flow through the UMP SDK instead of the built-in dialog. present schedules run
 * when the consent status is unknown or required, or when forced. showDialog then requests a
 * consent info update; on success the form loads when needed and shows on the flow's Activity.
 * Dismissing the form checks the status again and may show the form again. Every finish goes
 * through handleResult, which reads the stored IAB vendor consents rather than the value it is
 * passed.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.SdkState
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * @param flow The flow with provided settings.
 * @param context Context to get the consent information.
 */
internal class UmpConsentPresenter(
    flow: ConsentFlow,
    context: Context
) : ConsentPresenter(flow), ConsentInformation.OnConsentInfoUpdateSuccessListener,
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ConsentForm.OnConsentFormDismissedListener {

    /**
     * Consent information for the given context, read in present and after every update or
     * dismissal.
     */
    private val consentInfo = UserMessagingPlatform.getConsentInformation(context)
    private var forceShow = false

    override fun showDialog(activity: Activity) {
        requestConsentInfo(activity)
    }

    private fun requestConsentInfo(activity: Activity) {
        val parameters = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(SdkState.privacy().taggedAudience() == 1)
            .setAdMobAppId(
                ((CAS.manager as? MediationManagerImpl)
                    ?.settings?.admobAppId)?.let {
                    // The AdMob app ID is passed only when it starts with ca-app-pub- and contains
                    // '~'; otherwise null is set.
                    if (it.startsWith("ca-app-pub-") && '~' in it) it else null
                }
            )

        val debugSettings = ConsentDebugSettings.Builder(activity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)

        // A true test mode forces testing; null or false only registers the configured test device
        // IDs.
        if (SdkState.consentTestMode() == true) {
            // Set for force EEA consent
            debugSettings.setForceTesting(true)
        } else {
            // Apply Test Devices
            for (testDeviceID in CAS.settings.getTestDeviceIDs()) {
                debugSettings.addTestDeviceHashedId(testDeviceID)
            }
        }

        parameters.setConsentDebugSettings(debugSettings.build())

        consentInfo.requestConsentInfoUpdate(activity, parameters.build(), this, this)
    }

    /**
     * Other statuses finish at once through handleResult, which ignores the 0 and reads the stored
     * vendor consents.
     */
    override fun present(context: Context, forceShow: Boolean) {
        this.forceShow = forceShow
        val consentStatus = consentInfo.consentStatus
        if (forceShow || consentStatus == ConsentInformation.ConsentStatus.UNKNOWN
            || consentStatus == ConsentInformation.ConsentStatus.REQUIRED
        ) {
            CASHandler.main(this)
        } else {
            handleResult(0)
        }
    }

    override fun handleResult(result: Int) {
        // Result is taken from the stored IAB vendor consents
        val sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(SdkState.contextService().context.applicationContext)
        // A missing key gives 0, the string "0" gives 2 and any other string gives 1.
        val storedConsent = when (sharedPreferences.getString("IABTCF_VendorConsents", null)) {
            null -> 0
            "0" -> 2
            else -> 1
        }
        super.handleResult(storedConsent)
    }

    override fun onConsentInfoUpdateSuccess() {
        val consentStatus = consentInfo.consentStatus

        // For example, with forceShow and status OBTAINED the form loads again, while NOT_REQUIRED
        // or an unavailable form ends with 0.
        if ((forceShow || consentStatus != ConsentInformation.ConsentStatus.OBTAINED)
            && consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
            && consentInfo.isConsentFormAvailable
        ) {
            UserMessagingPlatform.loadConsentForm(
                SdkState.contextService().context, this, this
            )
        } else {
            if (SdkState.isDebugMode()) {
                Log.d("CAS.AI", "The Consent dialog is not required")
            }
            postResult(0)
        }
    }

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        Log.e("CAS.AI", "Consent dialog: " + formError.message)
        // Error code 2 (no network) leads to another request a second later, but only while an
        // Activity is set. Every other code finishes with 0.
        when (formError.errorCode) {
            // The retry uses whichever Activity the flow holds once the second has passed; with
            // none, nothing further happens.
            2 -> CASHandler.main(1000) {
                val activity = flow.uiContext
                if (activity != null) {
                    requestConsentInfo(activity)
                }
            }
            else -> {
                postResult(0)
            }
        }
    }

    override fun onConsentFormLoadSuccess(form: ConsentForm) {
        // Without an Activity the loaded form is dropped and no result is posted.
        val activity = flow.uiContext ?: return

        // The form can be shown only on Activity with a window.
        if (activity.window != null) {
            form.show(activity, this)
        } else {
            // Retry present Consent Form after 1 second
            if (SdkState.isDebugMode()) {
                Log.d("CAS.AI", "The Consent dialog cannot be shown " +
                        "on Activity with null windows")
            }
            CASHandler.main(1000) {
                // The delayed retry shows the form only if the flow still holds the same Activity.
                showFormIfActive(activity, this, form)
            }
        }
    }

    override fun onConsentFormLoadFailure(formError: FormError) {
        Log.e("CAS.AI", "Consent dialog: " + formError.message)
        when (formError.errorCode) {
            // Code 2 runs the status check again, which reloads the form right away.
            2 -> onConsentInfoUpdateSuccess()
            else -> postResult(0)
        }
    }

    override fun onConsentFormDismissed(formError: FormError?) {
        formError?.let { Log.e("CAS.AI", "Consent form dismissed with error: " + formError.message) }

        val consentStatus = consentInfo.consentStatus
        // OBTAINED ends the flow even when forced; any other status goes back through the check
        // and may load the form again.
        if (consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
            postResult(0)
        } else {
            onConsentInfoUpdateSuccess()
        }
    }

    companion object {
        private fun showFormIfActive(
            activity: Activity,
            presenter: UmpConsentPresenter,
            form: ConsentForm
        ) {
            if (activity == presenter.flow.uiContext) {
                presenter.onConsentFormLoadSuccess(form)
            }
        }
    }
}
