/*
 * Rebuilds a MediaFiles from a parcel: a counted list of MediaFile records, a flagged optional
 * Mezzanine, then counted lists of interactive creative files and closed caption files.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ClosedCaptionFile
import tech.jalvalor.altenia.vast4.InteractiveCreativeFile
import tech.jalvalor.altenia.vast4.MediaFile
import tech.jalvalor.altenia.vast4.MediaFiles
import tech.jalvalor.altenia.vast4.Mezzanine

class LinearCreativeCreator : Parcelable.Creator<MediaFiles> {
    /**
     * Each record is read from the parcel's current position by its type's CREATOR, so a wrong
     * count or field order shifts every later field. An empty list still needs its count of 0
     * written.
     */
    override fun createFromParcel(parcel: Parcel): MediaFiles = MediaFiles(
        mediaFiles = parcel.readInt().let { size ->
            ArrayList<MediaFile>(size).apply { repeat(size) { add(MediaFile.CREATOR.createFromParcel(parcel)) } }
        },
        mezzanine = if (parcel.readInt() == 0) null else Mezzanine.CREATOR.createFromParcel(parcel),
        interactiveCreativeFiles = parcel.readInt().let { size ->
            ArrayList<InteractiveCreativeFile>(size).apply { repeat(size) { add(InteractiveCreativeFile.CREATOR.createFromParcel(parcel)) } }
        },
        closedCaptionFiles = parcel.readInt().let { size ->
            ArrayList<ClosedCaptionFile>(size).apply { repeat(size) { add(ClosedCaptionFile.CREATOR.createFromParcel(parcel)) } }
        },
    )

    override fun newArray(size: Int): Array<MediaFiles?> = arrayOfNulls(size)
}
