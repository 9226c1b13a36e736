package ad.callbacks

import tech.jalvalor.core_sdk.core.AdFormat

/** Orders ad formats by their position in the provider list; unlisted ones come first. */
class ProviderPriorityComparator(
    private val providers: List<String>,
) : Comparator<AdFormat> {
    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        val a = providers.indexOfFirst { it == o1.formatId }
        val b = providers.indexOfFirst { it == o2.formatId }
        // Unlisted names give -1 and sort first. With providers [A, B], C sorts before A, and two
        // unlisted formats compare equal.
        return a.compareTo(b)
    }
}
