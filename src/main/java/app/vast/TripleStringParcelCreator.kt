/*
 * Rebuilds a ClosedCaptionFile from a parcel holding three nullable strings.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ClosedCaptionFile

/** CREATOR for [ClosedCaptionFile]. */
class TripleStringParcelCreator : Parcelable.Creator<ClosedCaptionFile> {
    /**
     * Order is type, language, url; all three are strings, so a different write order swaps values
     * without any error.
     */
    override fun createFromParcel(parcel: Parcel): ClosedCaptionFile =
        ClosedCaptionFile(
            type = parcel.readString(),
            language = parcel.readString(),
            url = parcel.readString(),
        )

    override fun newArray(size: Int): Array<ClosedCaptionFile?> = arrayOfNulls(size)
}
