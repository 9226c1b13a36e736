package ad.callbacks

import ad.cache.AdSource

/** Orders ad sources by floor price, highest first. */
class BidPriceComparator : Comparator<AdSource> {
    override fun compare(o1: AdSource, o2: AdSource): Int = o2.floor.compareTo(o1.floor)
}
