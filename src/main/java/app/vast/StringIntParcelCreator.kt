package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdServingId

/** CREATOR for [AdServingId]. */
class StringIntParcelCreator : Parcelable.Creator<AdServingId> {
    /**
     * idRegistry is read before the int. Swapping the two reads would misalign the parcel.
     */
    override fun createFromParcel(parcel: Parcel): AdServingId =
        AdServingId(
            idRegistry = parcel.readString(),
            height = parcel.readInt(),
        )

    override fun newArray(size: Int): Array<AdServingId?> = arrayOfNulls(size)
}
