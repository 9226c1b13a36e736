/*
 * Rebuilds an IconClicks from a Parcel in written order: the click URL, the click-tracking string
 * list, then a count followed by that many fallback images. The images are read one at a time
 * through ParcelListReader.addFromParcel with IconClickFallbackImage.CREATOR, so the reads must
 * follow the same sequence the writer used.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.IconClickFallbackImage
import tech.jalvalor.altenia.vast4.IconClicks

// -- IconClicks --

class TrackingGroupCreator : Parcelable.Creator<IconClicks> {
    override fun createFromParcel(parcel: Parcel): IconClicks {
        val url: String? = parcel.readString()
        val clickTracking: MutableList<String> = parcel.createStringArrayList()
        // A count of zero skips the loop and leaves the fallback image list empty.
        val size: Int = parcel.readInt()
        val fallbackImages: MutableList<IconClickFallbackImage> = ArrayList(size)
        var index = 0
        // The loop stops only when addFromParcel returns exactly size, so each call must advance the
        // index.
        while (index != size) {
            index = ParcelListReader.addFromParcel(IconClickFallbackImage.CREATOR, parcel, fallbackImages, index, 1)
        }
        return IconClicks(url, clickTracking, fallbackImages)
    }

    override fun newArray(size: Int): Array<out IconClicks?> = arrayOfNulls(size)
}
