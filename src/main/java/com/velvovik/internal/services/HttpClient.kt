package com.velvovik.internal.services

import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Sends every request of the library off the main thread. A GET when body is null, else a POST
 * of JSON. The handler gets the response on the CASHandler thread. With the system property
 * `velvovik.endpoint` set to a base URL, `https://host/path?q` goes to `<base>/host/path?q`
 * (URLs of the base itself go as they are).
 */
object HttpClient {
    /**
     * At most two requests run at once; daemon threads do not keep the process alive.
     */
    private val executor = Executors.newFixedThreadPool(2) { Thread(it, "CAS.Http").apply { isDaemon = true } }

    @JvmStatic
    fun send(url: String, body: String?, timeoutMs: Int, handler: HttpResponseHandler?) {
        executor.execute {
            val response = try {
                request(url, body, timeoutMs)
            } catch (e: Throwable) {
                // Any failure, a bad URL included, becomes code 0 with its error.
                HttpResponse(0, null, e)
            }
            if (handler != null) CASHandler.post { handler.onReceiveHttpResponse(response) }
        }
    }

    private fun request(url: String, body: String?, timeoutMs: Int): HttpResponse {
        val base = System.getProperty("velvovik.endpoint")
        val target = if (base.isNullOrEmpty() || url.startsWith(base)) url
        else base.trimEnd('/') + "/" + url.substringAfter("://")
        val connection = URL(target).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // errorStream may be null; text then stays null.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // A body that is not a JSON object gives null json, not an error.
            val json = if (text.isNullOrBlank()) null else runCatching { JSONObject(text) }.getOrNull()
            // Codes 300 to 399 keep their body but still carry an error.
            return HttpResponse(code, json, if (code in 200..299) null else IOException("HTTP $code"))
        } finally {
            connection.disconnect()
        }
    }
}
