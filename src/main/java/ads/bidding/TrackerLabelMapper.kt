/*
 * Formats a universal ad ID as its registry and value joined by one space.
 */
package ads.bidding

import tech.jalvalor.altenia.vast4.UniversalAdId

object TrackerLabelMapper : (UniversalAdId) -> String {
    override fun invoke(adId: UniversalAdId): String {
        return "${adId.idRegistry} ${adId.idValue}"
    }
}
