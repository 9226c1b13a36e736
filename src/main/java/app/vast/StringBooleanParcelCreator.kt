package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdParameters

/** CREATOR for [AdParameters]. */
class StringBooleanParcelCreator : Parcelable.Creator<AdParameters> {
    /**
     * value comes first. xmlEncoded is stored as an int, and any nonzero value reads as true.
     */
    override fun createFromParcel(parcel: Parcel): AdParameters =
        AdParameters(
            value = parcel.readString(),
            xmlEncoded = parcel.readInt() != 0,
        )

    override fun newArray(size: Int): Array<AdParameters?> = arrayOfNulls(size)
}
