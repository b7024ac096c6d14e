// Stand-in for the InMobi SDK (init and bid token): init succeeds with an account id; the token is
// computed from the account id and the privacy string, null before a successful init.
// Test hook: `InMobiSdk.consent` keeps the consent JSON string of the last init (a test may reset it to null).
package com.inmobi.sdk

import android.content.Context
import com.inmobi.ads.InMobiStub

object InMobiSdk {
    private var accountId: String? = null
    @JvmStatic var consent: String? = null

    fun interface SdkInitializationListener {
        fun onInitializationComplete(error: Error?)
    }

    @JvmStatic
    fun init(context: Context, accountId: String, consent: String, listener: SdkInitializationListener) {
        if (accountId.isNotEmpty()) this.accountId = accountId
        this.consent = consent
        InMobiStub.post {
            listener.onInitializationComplete(if (accountId.isEmpty()) Error("Account id is empty") else null)
        }
    }

    @JvmStatic
    fun getToken(consent: String, keywords: String?): String? {
        val id = accountId ?: return null
        return "imt-" + Integer.toHexString((id + consent).hashCode())
    }
}
