package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

// Ranks a media file by the position of its type in the given order; unlisted types rank last
internal class OrderRankSelector(private val orderMap: LinkedHashMap<String, Int>) :
    (MediaFile) -> Int {
    /**
     * With order {mp4=0, webm=1}, webm ranks 1 and flv ranks Int.MAX_VALUE.
     */
    override fun invoke(mediaFile: MediaFile) =
        orderMap[mediaFile.type] ?: Int.MAX_VALUE
}
