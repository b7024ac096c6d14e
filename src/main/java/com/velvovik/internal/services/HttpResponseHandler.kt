/*
 * Callback that receives the HttpResponse of a request sent through HttpClient.
 */
package com.velvovik.internal.services

fun interface HttpResponseHandler {
    fun onReceiveHttpResponse(response: HttpResponse)
}
