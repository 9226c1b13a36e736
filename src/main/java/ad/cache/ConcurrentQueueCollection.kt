/*
 * Presents a ConcurrentLinkedQueue as a Kotlin MutableCollection by forwarding every member to the
 * backing queue. Callers get the queue's thread-safe, weakly consistent iteration through the
 * collection interface. The second constructor wraps an existing queue instead of copying it, so
 * changes through either reference are visible through both.
 */
package ad.cache

import java.util.concurrent.ConcurrentLinkedQueue

class ConcurrentQueueCollection<E> : MutableCollection<E> {

    val backing: ConcurrentLinkedQueue<E>

    constructor() {
        this.backing = ConcurrentLinkedQueue()
    }

    constructor(backing: ConcurrentLinkedQueue<E>) {
        this.backing = backing
    }

    override fun add(element: E): Boolean {
        return backing.add(element)
    }

    override fun addAll(elements: Collection<E>): Boolean {
        return backing.addAll(elements)
    }

    override fun clear() {
        backing.clear()
    }

    override fun containsAll(elements: Collection<E>): Boolean {
        return backing.containsAll(elements)
    }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so it takes linear time and may be inexact
     * while other threads modify it.
     */
    override val size: Int
        get() = backing.size

    override fun contains(element: E): Boolean {
        return backing.contains(element)
    }

    override fun isEmpty(): Boolean {
        return backing.isEmpty()
    }

    /**
     * The iterator is the queue's own, so remove through it changes the backing queue.
     */
    override fun iterator(): MutableIterator<E> {
        return backing.iterator()
    }

    override fun remove(element: E): Boolean {
        return backing.remove(element)
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        return backing.removeAll(elements)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        return backing.retainAll(elements)
    }
}
