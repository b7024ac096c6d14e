/*
 * Callback told when a MediationAdapter finishes initializing, with or without error.
 */
package com.velvovik.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
