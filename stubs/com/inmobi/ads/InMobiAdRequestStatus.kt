// Stand-in for the InMobi SDK (request status of a failed fetch or load).
package com.inmobi.ads

class InMobiAdRequestStatus(val statusCode: StatusCode) {
    enum class StatusCode { NO_ERROR, NO_FILL, REQUEST_INVALID }

    val message: String get() = statusCode.name
}
