package com.velvovik.internal

/** Names of the MediationAdapter states a failed initialization leaves. */
object AdapterStates {
    /**
     * Only states 4 and 5 have names, and any other value prints as its number.
     */
    fun nameOf(state: Int): String {
        return when (state) {
            4 -> "Initialization failed"
            5 -> "Not in the build"
            else -> "Unknown state $state"
        }
    }
}
