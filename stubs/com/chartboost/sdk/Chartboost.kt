// Stand-in for Chartboost SDK (start, privacy, Mediation): written from its callers.
// Test hook: `Chartboost.unfilled += "location"` leaves that location unfilled.
package com.chartboost.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object Chartboost {
    @JvmField
    val unfilled = HashSet<String>()
    val consents = HashMap<String, Boolean>()
    private var appId = ""

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun getSDKVersion() = "9.3.1"

    fun isSdkStarted() = appId.isNotEmpty()

    fun addDataUseConsent(standard: String, consent: Boolean) {
        consents[standard] = consent
    }

    /** Starts with an app id and signature; without them the callback gets an error. */
    fun startWithAppId(context: Context, appId: String, appSignature: String, callback: StartCallback) = post {
        // Credentials are only checked for emptiness here, not verified by Chartboost.
        if (appId.isEmpty() || appSignature.isEmpty()) callback.onStartCompleted(StartError(StartError.Code.INVALID_CREDENTIALS))
        else {
            this.appId = appId
            callback.onStartCompleted(null)
        }
    }
}

fun interface StartCallback {
    fun onStartCompleted(error: StartError?)
}

class StartError(val code: Code) {
    enum class Code { INVALID_CREDENTIALS }

    override fun toString() = "StartError: $code"
}

class Mediation(name: String, version: String)
