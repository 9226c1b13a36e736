/*
 * Rebuilds an InteractiveCreativeFile from a parcel in write order: type, apiFramework, a flag
 * int, then url.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.InteractiveCreativeFile

/** CREATOR for [InteractiveCreativeFile]. */
class FlaggedParcelCreator : Parcelable.Creator<InteractiveCreativeFile> {
    /**
     * variableDuration is stored as an int: 0 reads as false, any other value as true.
     */
    override fun createFromParcel(parcel: Parcel): InteractiveCreativeFile =
        InteractiveCreativeFile(
            type = parcel.readString(),
            apiFramework = parcel.readString(),
            variableDuration = parcel.readInt() != 0,
            url = parcel.readString(),
        )

    override fun newArray(size: Int): Array<InteractiveCreativeFile?> = arrayOfNulls(size)
}
