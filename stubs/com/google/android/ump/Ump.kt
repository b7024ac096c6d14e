// Stand-in for Google UMP (consent information and form): the update posts success to main; the
// form is a plain Dialog whose buttons store IABTCF_VendorConsents ("1111" or "0") in the default
// SharedPreferences, then it calls the dismissed listener. Stored vendor consents mean OBTAINED.
package com.google.android.ump

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

private const val KEY = "IABTCF_VendorConsents"

private fun mainPost(task: Runnable) {
    Handler(Looper.getMainLooper()).post(task)
}

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    @JvmStatic
    fun loadConsentForm(
        context: Context,
        success: OnConsentFormLoadSuccessListener,
        failure: OnConsentFormLoadFailureListener
    ) {
        mainPost { success.onConsentFormLoadSuccess(ConsentForm()) }
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(form: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(error: FormError)
    }
}

class ConsentInformation internal constructor(private val context: Context) {
    private var updated = false

    /**
     * Only the stored key and the update flag decide the status here, so it is never NOT_REQUIRED;
     * UMP reports that where no consent message applies.
     */
    val consentStatus: Int
        get() = when {
            PreferenceManager.getDefaultSharedPreferences(context).contains(KEY) -> ConsentStatus.OBTAINED
            updated -> ConsentStatus.REQUIRED
            else -> ConsentStatus.UNKNOWN
        }

    /**
     * Always true in this stub; UMP reports a form only when one is configured for the app.
     */
    val isConsentFormAvailable: Boolean
        get() = true

    /**
     * The parameters, debug geography included, are ignored and the update always succeeds, unlike
     * UMP.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        success: OnConsentInfoUpdateSuccessListener,
        failure: OnConsentInfoUpdateFailureListener
    ) {
        mainPost {
            updated = true
            success.onConsentInfoUpdateSuccess()
        }
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }
}

class ConsentForm internal constructor() {
    fun show(activity: Activity, listener: OnConsentFormDismissedListener) {
        val dialog = Dialog(activity)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(activity).apply { text = "Consent to personalised ads?" })
        for ((label, value) in listOf("Consent" to "1111", "Do not consent" to "0")) {
            layout.addView(Button(activity).apply {
                text = label
                setOnClickListener {
                    // Only the vendor consents key is written; a UMP form stores the full IABTCF
                    // set, such as the TC string.
                    PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                        .edit().putString(KEY, value).commit()
                    dialog.dismiss()
                    listener.onConsentFormDismissed(null)
                }
            })
        }
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        dialog.show()
    }

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this

        fun setAdMobAppId(appId: String?) = this

        fun setConsentDebugSettings(settings: ConsentDebugSettings) = this

        fun build() = ConsentRequestParameters()
    }
}

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        fun setDebugGeography(geography: Int) = this

        fun setForceTesting(force: Boolean) = this

        fun addTestDeviceHashedId(id: String) = this

        fun build() = ConsentDebugSettings()
    }

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }
}
