// Stand-in for AppLovin SDK internals: setting keys; the static field "b" maps names to keys (read by reflection).
package com.applovin.impl.sdk.c

class b<T> {
    companion object {
        @JvmField
        val b: Map<String, Any?> = mapOf("mra" to b<Int>(), "auto_init_mediation_debugger" to b<Boolean>())
    }
}

class a {
    fun a() = "stand-in"

    companion object {
        @JvmField
        val V = a()
    }
}
