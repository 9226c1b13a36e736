/*
 * Groups a video's optional click-through with lists of click-tracking and custom-click entries,
 * with value equality and a Parcel form. Each entry is written inline as its id then its url: the
 * click-through after a 0 or 1 presence marker, and the two lists through
 * ParcelListWriter.iterateWriting. A reader must take them back in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ParcelListWriter
import app.vast.VideoClicksCreator

class VideoClicks(
    val clickThrough: ClickThrough?,
    val clickTrackings: List<ClickTracking>,
    val customClicks: List<CustomClick>,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = VideoClicksCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoClicks) return false

        if (clickThrough != other.clickThrough) return false
        if (clickTrackings != other.clickTrackings) return false
        if (customClicks != other.customClicks) return false

        return true
    }

    override fun hashCode(): Int {
        // With no click-through and both lists empty, the hash is 31 * (31 * 0 + 1) + 1 = 32.
        var result = clickThrough?.hashCode() ?: 0
        result = 31 * result + clickTrackings.hashCode()
        result = 31 * result + customClicks.hashCode()
        return result
    }

    override fun toString(): String {
        return "VideoClicks(" +
            "clickThrough=$clickThrough, " +
            "clickTrackings=$clickTrackings, " +
            "customClicks=$customClicks)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        if (clickThrough == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeString(clickThrough.id)
            dest.writeString(clickThrough.url)
        }

        // Only id and url are written for each entry, and tracking entries come before custom
        // clicks.
        for (clickTracking in ParcelListWriter.iterateWriting(clickTrackings, dest)) {
            dest.writeString(clickTracking.id)
            dest.writeString(clickTracking.url)
        }

        for (customClick in ParcelListWriter.iterateWriting(customClicks, dest)) {
            dest.writeString(customClick.id)
            dest.writeString(customClick.url)
        }
    }
}
