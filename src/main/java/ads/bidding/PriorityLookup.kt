package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

// Media types missing from the map sort last
class PriorityLookup(
    private val priorities: Map<String, Int>
) : (MediaFile) -> Int {
    /**
     * The lookup matches the exact type string, so the type must match a map key exactly.
     */
    override fun invoke(media: MediaFile): Int {
        return priorities[media.type] ?: Int.MAX_VALUE
    }
}
