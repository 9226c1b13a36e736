package ads.bidding

import tech.jalvalor.altenia.vast4.MediaFile

// Bitrate of a media file, or 0 when it has none
internal object VastOffsetSelector : (MediaFile) -> Int {
    /**
     * A missing bitrate ranks the same as an explicit bitrate of 0.
     */
    override fun invoke(mediaFile: MediaFile) = mediaFile.bitrate ?: 0
}
