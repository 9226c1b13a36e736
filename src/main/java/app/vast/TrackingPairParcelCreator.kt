package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdCategory

/** CREATOR for [AdCategory]. */
class TrackingPairParcelCreator : Parcelable.Creator<AdCategory> {
    /**
     * Fields are read in write order, authority then value. Both may be null.
     */
    override fun createFromParcel(parcel: Parcel): AdCategory =
        AdCategory(
            authority = parcel.readString(),
            value = parcel.readString(),
        )

    override fun newArray(size: Int): Array<AdCategory?> = arrayOfNulls(size)
}
