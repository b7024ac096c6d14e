// Stand-in for the InMobi SDK (init and bid token): init succeeds with an account id; the token is
// computed from the account id and the privacy string, null before a successful init.
package com.inmobi.sdk

import android.content.Context
import com.inmobi.ads.InMobiStub

object InMobiSdk {
    private var accountId: String? = null

    fun interface SdkInitializationListener {
        fun onInitializationComplete(error: Error?)
    }

    @JvmStatic
    fun init(context: Context, accountId: String, consent: String, listener: SdkInitializationListener) {
        if (accountId.isNotEmpty()) this.accountId = accountId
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
