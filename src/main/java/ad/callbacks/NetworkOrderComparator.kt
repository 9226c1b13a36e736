package ad.callbacks

import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Orders entries by the position of their name in [order]. A name that is not
 * in the list gets -1, so it sorts first.
 */
class NetworkOrderComparator(
    private val order: List<String>,
) : Comparator<AdFormat> {
    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        val index1 = order.indexOfFirst { name -> name == o1.formatId }
        val index2 = order.indexOfFirst { name -> name == o2.formatId }
        // Example: order [a, b] gives unknown names -1, a 0 and b 1, so they sort unknown, a, b.
        // Unknown names tie with each other.
        return compareValues(index1, index2)
    }
}
