package com.cleversolutions.ads

/**
 * @param error null on success, else the reason (e.g. "No connection").
 * @param hasAdUnits true when the settings hold at least one ad unit.
 */
class InitialConfiguration(
    val error: String?,
    val manager: MediationManager,
    val countryCode: String?,
    val hasAdUnits: Boolean
)
