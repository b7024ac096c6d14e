package com.velvovik.mediation

/** A network entry of the settings: its name, label and own settings. */
interface MediationInfo {
    val net: String
    val identifier: String
    /**
     * Each network reads its own keys from these settings, such as its unit ids.
     */
    fun readSettings(): MediationSettings
}
