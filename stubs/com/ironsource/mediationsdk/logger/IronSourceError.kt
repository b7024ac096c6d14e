// Stand-in for the IronSource SDK (error of a failed init, load or show).
package com.ironsource.mediationsdk.logger

class IronSourceError(val errorCode: Int, val errorMessage: String?) {
    companion object {
        const val ERROR_NO_FILL = 1
        const val ERROR_INVALID_REQUEST = 2
    }
}
