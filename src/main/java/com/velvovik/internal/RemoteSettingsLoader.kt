package com.velvovik.internal

import android.content.Context
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.services.HttpClient
import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.HttpResponseHandler
import com.velvovik.sdk.base.CASHandler
import com.google.gson.Gson

/**
 * Loads the settings of the manager id from the settings service, stores them and applies them.
 * A failure reports "No connection" to the init listeners and tries again later.
 */
class RemoteSettingsLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val requestTimeout: Int,
    debug: Boolean
) : Runnable, HttpResponseHandler {

    /**
     * Counts failures, and is never reset after a success.
     */
    private var attempts = 0

    override fun run() {
        // The enabled ad-type flags go with the id, so the response can depend on them.
        val url = "https://settings.velvovik.com/v1/" + manager.managerID + "?flags=" + enabledFlags
        HttpClient.send(url, null, requestTimeout, this)
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        val json = response.json
        val result = try {
            // Only a 200 with a body is parsed; anything else counts as a failure.
            if (response.code == 200 && json != null) Gson().fromJson(json.toString(), ManagerSettings::class.java)
            else null
        } catch (e: Throwable) {
            null
        }
        // For example, the first failure waits 10 s, the third 30 s, and the sixth and later 60 s.
        if (result == null || json == null) {
            // Retries wait 10 s more each time, up to one minute.
            val delay = 10_000L * minOf(++attempts, 6)
            CASHandler.main(manager.ManagerTask(20))
            CASHandler.post(delay, this)
            return
        }
        // The copy is stored before it is applied, under the key read() uses on the next start.
        ManagerSettings.write(context, AdsUtils.managerKey(manager), json.toString())
        manager.applyRemoteSettings(result)
    }
}
