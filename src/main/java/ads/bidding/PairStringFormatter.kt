/*
 * Formats a universal ad id as registry and value joined by one space.
 */
package ads.bidding

import tech.jalvalor.altenia.vast4.UniversalAdId

    class PairStringFormatter : (UniversalAdId) -> String {
        override fun invoke(universalAdId: UniversalAdId): String = "${universalAdId.idRegistry} ${universalAdId.idValue}"
    }
