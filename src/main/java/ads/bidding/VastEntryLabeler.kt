package ads.bidding

import tech.jalvalor.altenia.vast4.UniversalAdId

// Formats a universal ad id as its registry followed by its value
internal object VastEntryLabeler : (UniversalAdId) -> String {
    /**
     * Registry "ad-id.org" and value "X1" give "ad-id.org X1".
     */
    override fun invoke(entry: UniversalAdId) =
        entry.idRegistry + " " + entry.idValue
}
