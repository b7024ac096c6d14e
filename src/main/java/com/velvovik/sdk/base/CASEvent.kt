package com.velvovik.sdk.base

/** A list of listeners linked from [root]. */
class CASEvent<T> {

    class Node<T>(val value: T) {
        @Volatile
        var next: Node<T>? = null
            internal set
    }

    /**
     * root and next are volatile, so a walk can run without the lock while add, remove and clear
     * hold it.
     */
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
        // Walks to the tail, so add is O(n). It keeps insertion order and allows duplicates.
        while (true) last = last.next ?: break
        last.next = node
    }

    /** Unlinks the listener; its node keeps the next link, so a walk in progress goes on. */
    @Synchronized
    fun remove(listener: T) {
        var prev: Node<T>? = null
        var node = root
        while (node != null) {
            // Only the first node equal to the listener is unlinked.
            if (node.value == listener) {
                if (prev == null) root = node.next else prev.next = node.next
                return
            }
            prev = node
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        // A walk already in progress goes on through the old nodes.
        root = null
    }
}
