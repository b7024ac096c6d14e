/*
 * Gson fills net, label and lvl from an entry. settings holds the network's own JSON object and is
 * handed on as a string, or as "{}" when the object is absent.
 */
package com.velvovik.internal.mediation

import com.google.gson.JsonObject
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationSettings

/** A `priorities` entry of the settings JSON. */
class NetworkPriority(
    override val net: String,
    val label: String,
    val lvl: Int
) : MediationInfo {
    var settings: JsonObject? = null

    override val identifier: String
        get() = label

    override fun readSettings() = MediationSettings(settings?.toString() ?: "{}")
}
