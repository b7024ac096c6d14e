// Stand-in for AppLovin SDK internals (core settings store, read by the adapter's configureSdk).
package com.applovin.impl.sdk

import com.applovin.impl.sdk.c.b

class CoreSdk {
    fun O() = this

    fun <T> a(prop: b<T>, value: T) {}
}
