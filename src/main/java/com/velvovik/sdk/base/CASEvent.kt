package com.velvovik.sdk.base

/** A list of listeners linked from [root]. */
class CASEvent<T> {

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(listener: T) {
        val node = Node(listener)
        var last = root ?: run {
            root = node
            return
        }
        while (true) last = last.next ?: break
        last.next = node
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
