/*
 * Rebuilds a CustomClick from a parcel, reading id then url; either string may be null.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.CustomClick

/** CREATOR for [CustomClick]. */
class StringPairParcelCreatorB : Parcelable.Creator<CustomClick> {
    override fun createFromParcel(parcel: Parcel): CustomClick =
        CustomClick(
            id = parcel.readString(),
            url = parcel.readString(),
        )

    /**
     * Array slots start as null.
     */
    override fun newArray(size: Int): Array<CustomClick?> = arrayOfNulls(size)
}
