/*
 * Maps a media file to its bitrate, or 0 when none is given.
 */
package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

object OffsetMapper : (MediaFile) -> Int {
    override fun invoke(media: MediaFile): Int {
        val rate = media.bitrate
        return rate ?: 0
    }
}
