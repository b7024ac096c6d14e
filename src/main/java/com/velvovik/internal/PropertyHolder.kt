package com.velvovik.internal

import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holds the value weakly, so a delegated property never pins a Context or a listener.
 */
class PropertyHolder<T>(value: T) : ReadWriteProperty<Any?, T> {
    /**
     * After collection getValue returns null even when T is non-null, because the cast is
     * unchecked.
     */
    private var ref = WeakReference(value)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = ref.get() as T

    /**
     * Each set replaces the reference, so only the last value is held, and only weakly.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        ref = WeakReference(value)
    }
}
