/*
 * Shared helpers for the AppLovin agents. configureSdk reads the SDK's internal property registry
 * by reflection, stores one property and sets another to false through the core settings object.
 * handleErrorCode turns SDK load error codes into mediation load failures. initAdUnitIds is a
 * process-wide list that the adapter reads to choose between MAX and plain initialization.
 */
package com.velvovik.adapters.applovin

import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

/**
 * Holds the property looked up under "mra" once configureSdk has run; it is null before that.
 */
private var mraProperty: com.applovin.impl.sdk.c.b<Int>? = null

val initAdUnitIds: List<String> = ArrayList()

@Suppress("UNCHECKED_CAST")
private fun <T> Map<String, *>.getProperty(name: String): com.applovin.impl.sdk.c.b<T> {
    (this[name] as? com.applovin.impl.sdk.c.b<T>)?.let { return it }
    throw NullPointerException("Internal AppLovin property with key [$name] not found.")
}

internal fun AppLovinSdk.configureSdk() {
    val properties = readInternalProperties()
    mraProperty = properties.getProperty("mra")
    setProperty(properties.getProperty("auto_init_mediation_debugger"), false)
}

private fun <T> AppLovinSdk.setProperty(prop: com.applovin.impl.sdk.c.b<T>, value: T) {
    coreSdk.O().a(prop, value)
}

internal fun MediationAgent.handleErrorCode(errorCode: Int) {
    // Codes with a direct counterpart map to numeric failure codes: 204 gives 3, and -1001 or
    // -1009 give 2. The rest become text messages, and an unknown code such as -5 is reported as
    // "UNSPECIFIED_ERROR -5".
    when (errorCode) {
        204 -> onAdFailedToLoad(3)
        -1001, -1009 -> onAdFailedToLoad(2)
        -800 -> onAdFailedToLoad("Invalid response or wrong OS", 0)
        -22 -> onAdFailedToLoad("Not initialized", 0)
        -200, -201, -202 -> onAdFailedToLoad("Device memory may be out of space", 0)
        -900, -7 -> onAdFailedToLoad(6)
        else -> onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode", 0)
    }
}

// Reads the SDK's internal settings registry through reflection
@Suppress("UNCHECKED_CAST")
private fun readInternalProperties(): Map<String, Any?> {
    com.applovin.impl.sdk.c.a.V.a().lowercase()

    // The registry is a static field, hence get(null); accessibility is switched off again once
    // the value is read.
    val propertiesField = com.applovin.impl.sdk.c.b::class.java.getDeclaredField("b")
    propertiesField.isAccessible = true
    val properties = propertiesField.get(null)
    propertiesField.isAccessible = false
    // A field value that is not a Map yields a NullPointerException with a message instead of a
    // ClassCastException.
    return properties as? Map<String, Any?>
        ?: throw NullPointerException("Internal AppLovin properties field name mismatch")
}
