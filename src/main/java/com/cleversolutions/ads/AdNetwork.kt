package com.cleversolutions.ads

import com.velvovik.internal.services.AdapterRegistry

object AdNetwork {
    /**
     * True when the network's adapter is in the build and usable (state 5 is unusable).
     */
    fun isActiveNetwork(net: String): Boolean {
        val adapter = AdapterRegistry.findAdapter(net)
        return adapter != null && adapter.state != 5
    }
}
