/*
 * Groups an icon's click-through URL, its click-tracking URLs and its fallback images, with value
 * equality and a Parcel form. Parceling writes the nullable click-through string, then the
 * tracking list whole, then each fallback image through its own writeToParcel.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ParcelListWriter
import app.vast.TrackingGroupCreator

class IconClicks(
    val iconClickThrough: String?,
    val iconClickTrackings: List<String>,
    val iconClickFallbackImages: List<IconClickFallbackImage>,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = TrackingGroupCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IconClicks) return false

        if (iconClickThrough != other.iconClickThrough) return false
        if (iconClickTrackings != other.iconClickTrackings) return false
        if (iconClickFallbackImages != other.iconClickFallbackImages) return false

        return true
    }

    /**
     * Both lists are non-null, so their list hashes fold in directly; with no click-through and
     * two empty lists the result is 31 * (31 * 0 + 1) + 1 = 32.
     */
    override fun hashCode(): Int {
        var result = iconClickThrough?.hashCode() ?: 0
        result = 31 * result + iconClickTrackings.hashCode()
        result = 31 * result + iconClickFallbackImages.hashCode()
        return result
    }

    override fun toString(): String {
        return "IconClicks(" +
            "iconClickThrough=$iconClickThrough, " +
            "iconClickTrackings=$iconClickTrackings, " +
            "iconClickFallbackImages=$iconClickFallbackImages)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeString(iconClickThrough)
        dest.writeStringList(iconClickTrackings)
        // ParcelListWriter.iterateWriting receives both the list and dest, and each image then
        // appends its own fields.
        for (iconClickFallbackImage in ParcelListWriter.iterateWriting(iconClickFallbackImages, dest)) {
            iconClickFallbackImage.writeToParcel(dest, flags)
        }
    }
}
