/*
 * Rebuilds a BlockedAdCategory from a parcel by reading authority and then value as strings; the
 * writer must use this order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.BlockedAdCategory

class StringPairCreator : Parcelable.Creator<BlockedAdCategory> {
    override fun createFromParcel(parcel: Parcel): BlockedAdCategory = BlockedAdCategory(
        authority = parcel.readString(),
        value = parcel.readString(),
    )

    override fun newArray(size: Int): Array<BlockedAdCategory?> = arrayOfNulls(size)
}
