/*
 * Maps a media file to the priority for its type, else Int.MAX_VALUE.
 */
package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

    class PriorityMapper(private val priorities: Map<String, Int>) : (MediaFile) -> Int {
        override fun invoke(mediaFile: MediaFile): Int = priorities[mediaFile.type] ?: Int.MAX_VALUE
    }
