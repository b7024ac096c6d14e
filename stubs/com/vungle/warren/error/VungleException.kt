// Stand-in for the Vungle SDK (errors; the codes inferred).
package com.vungle.warren.error

class VungleException(val exceptionCode: Int) : Exception("Vungle error $exceptionCode") {
    companion object {
        const val NO_SERVE = 1
        const val PLACEMENT_NOT_FOUND = 13
        const val VUNGLE_NOT_INTIALIZED = 9
    }
}
