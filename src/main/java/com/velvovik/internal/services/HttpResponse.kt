/*
 * Holds an HTTP status, the parsed JSON body and any failure.
 */
package com.velvovik.internal.services

import org.json.JSONObject

class HttpResponse(val code: Int, val json: JSONObject?, val error: Throwable?)
