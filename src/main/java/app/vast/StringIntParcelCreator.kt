package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdServingId

/** CREATOR for [AdServingId]. */
class StringIntParcelCreator : Parcelable.Creator<AdServingId> {
    /**
     * id is read before the sourceLayer int. Swapping the two reads would misalign the parcel.
     */
    override fun createFromParcel(parcel: Parcel): AdServingId =
        AdServingId(
            id = parcel.readString(),
            sourceLayer = parcel.readInt(),
        )

    override fun newArray(size: Int): Array<AdServingId?> = arrayOfNulls(size)
}
