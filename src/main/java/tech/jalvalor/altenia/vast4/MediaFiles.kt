/*
 * Groups an ad's media file lists and an optional mezzanine into one Parcelable value.
 * writeToParcel writes four sections in a fixed order: the media files, the mezzanine, the
 * interactive creative files and the closed caption files. A reader must take them back in that
 * same order. Each list section starts with its size so its end can be found, and the mezzanine
 * starts with a 0 or 1 presence flag. equals, hashCode and toString cover all four fields.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.LinearCreativeCreator

class MediaFiles(
    val mediaFiles: List<MediaFile>,
    val mezzanine: Mezzanine?,
    val interactiveCreativeFiles: List<InteractiveCreativeFile>,
    val closedCaptionFiles: List<ClosedCaptionFile>
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each list is written as its size followed by each element.
        parcel.writeInt(mediaFiles.size)
        for (mediaFile in mediaFiles) {
            mediaFile.writeToParcel(parcel, flags)
        }
        // The mezzanine has no count, so a 0 flag alone means absent, and a 1 flag means its own
        // fields follow.
        if (mezzanine == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            mezzanine.writeToParcel(parcel, flags)
        }
        parcel.writeInt(interactiveCreativeFiles.size)
        for (interactiveCreativeFile in interactiveCreativeFiles) {
            interactiveCreativeFile.writeToParcel(parcel, flags)
        }
        parcel.writeInt(closedCaptionFiles.size)
        for (captionFile in closedCaptionFiles) {
            // Caption files are written here field by field as type, language and url, so each
            // entry takes exactly three strings after the count.
            parcel.writeString(captionFile.type)
            parcel.writeString(captionFile.language)
            parcel.writeString(captionFile.url)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaFiles) return false

        if (mediaFiles != other.mediaFiles) return false
        if (mezzanine != other.mezzanine) return false
        if (interactiveCreativeFiles != other.interactiveCreativeFiles) return false
        if (closedCaptionFiles != other.closedCaptionFiles) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the four hashes left to right with factor 31. With every list empty (an empty List
        // hashes to 1) and no mezzanine this gives 31 * (31 * (31 * 1 + 0) + 1) + 1 = 29823.
        return 31 * (31 * (31 * mediaFiles.hashCode() + (mezzanine?.hashCode() ?: 0))
                + interactiveCreativeFiles.hashCode()) + closedCaptionFiles.hashCode()
    }

    override fun toString(): String {
        return "MediaFiles(mediaFiles=$mediaFiles, mezzanine=$mezzanine, " +
                "interactiveCreativeFiles=$interactiveCreativeFiles, closedCaptionFiles=$closedCaptionFiles)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaFiles> = LinearCreativeCreator()
    }
}
