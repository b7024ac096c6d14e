/*
 * Receives an agent's load result, either loaded or failed to load.
 */
package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationAgent

interface AdLoadListener {
    fun onLoaded(agent: MediationAgent)
    fun onFailedToLoad(agent: MediationAgent)
}
