package com.velvovik.internal.mediation

import com.velvovik.mediation.MediationUnit

/** A waterfall place of one network at its floor, until an agent is loaded for it. */
class FloorEntry(priority: NetworkPriority, floor: Double) : MediationUnit(priority.label) {
    /**
     * Keeps the network entry and the floor, so the waterfall can create an agent later.
     */
    init {
        networkInfo = priority
        cpm = floor
    }
}
