package com.cleversolutions.ads

/**
 * @param error null on success, else the reason (e.g. "No connection").
 */
class InitialConfiguration(
    val error: String?,
    manager: MediationManager,
    val countryCode: String?,
    hasAdUnits: Boolean
)
