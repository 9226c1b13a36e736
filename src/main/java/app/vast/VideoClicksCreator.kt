/*
 * Rebuilds VideoClicks from a parcel: an optional clickThrough, then two counted lists. Each list
 * element is read by its type's CREATOR through ParcelListReader, which appends the element and
 * advances the index by the given step.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ClickThrough
import tech.jalvalor.altenia.vast4.ClickTracking
import tech.jalvalor.altenia.vast4.CustomClick
import tech.jalvalor.altenia.vast4.VideoClicks

/** CREATOR for [VideoClicks]. */
class VideoClicksCreator : Parcelable.Creator<VideoClicks> {
    /**
     * The flagged clickThrough, then the clickTracking and customClick lists, each a count
     * followed by id and url pairs.
     */
    override fun createFromParcel(parcel: Parcel): VideoClicks {
        val clickThrough = if (parcel.readInt() == 0) null else ClickThrough.CREATOR.createFromParcel(parcel)
        val clickTrackingCount = parcel.readInt()
        val clickTrackings = ArrayList<ClickTracking>(clickTrackingCount)
        var i = 0
        // The loop stops when the index reaches the count. For example, a count of 2 reads two
        // elements, with the index going 0, 1, 2, and a count of 0 reads none.
        while (i != clickTrackingCount) {
            i = ParcelListReader.addFromParcel(ClickTracking.CREATOR, parcel, clickTrackings, i, 1)
        }
        val customClickCount = parcel.readInt()
        val customClicks = ArrayList<CustomClick>(customClickCount)
        var j = 0
        while (j != customClickCount) {
            j = ParcelListReader.addFromParcel(CustomClick.CREATOR, parcel, customClicks, j, 1)
        }
        return VideoClicks(clickThrough, clickTrackings, customClicks)
    }

    override fun newArray(size: Int): Array<VideoClicks?> = arrayOfNulls(size)
}
