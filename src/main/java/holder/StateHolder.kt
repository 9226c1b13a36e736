package holder

import cache.CachedBid

/**
 * The banner's cached bids as a max-heap on price: the first entry is always the best bid.
 * Callers append to [bids] and then call [heapifyUp] on the new index.
 */
class StateHolder {

    val bids = ArrayList<CachedBid>()

    private fun price(index: Int): Double = bids[index].response?.price ?: 0.0

    private fun swap(a: Int, b: Int) {
        val entry = bids[a]
        bids[a] = bids[b]
        bids[b] = entry
    }

    /** Moves the entry at [index] up until its parent is priced at least as high. */
    fun heapifyUp(index: Int) {
        var child = index
        while (child > 0) {
            val parent = (child - 1) / 2
            if (price(parent) >= price(child)) return
            swap(parent, child)
            child = parent
        }
    }

    /** Removes the best bid; the last entry takes its place and sinks to its position. */
    fun removeFirst() {
        if (bids.isEmpty()) return
        val last = bids.removeAt(bids.size - 1)
        if (bids.isEmpty()) return
        bids[0] = last
        var parent = 0
        while (true) {
            val left = parent * 2 + 1
            val right = left + 1
            var best = parent
            if (left < bids.size && price(left) > price(best)) best = left
            if (right < bids.size && price(right) > price(best)) best = right
            if (best == parent) return
            swap(parent, best)
            parent = best
        }
    }
}
