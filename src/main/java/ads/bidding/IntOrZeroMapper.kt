/*
 * Maps a media file to its bitrate, or to 0 when the bitrate is null.
 */
package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

    class IntOrZeroMapper : (MediaFile) -> Int {
        override fun invoke(mediaFile: MediaFile): Int = mediaFile.bitrate ?: 0
    }
