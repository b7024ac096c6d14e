package com.velvovik.internal

/**
 * Names of MediationAdapter.state.
 */
object AdapterStates {
    fun nameOf(state: Int): String {
        return when (state) {
            0 -> "Initialized"
            1 -> "Not initialized"
            2 -> "Initializing"
            4 -> "Initialization failed"
            5 -> "Not in the build"
            else -> "Unknown state $state"
        }
    }
}
