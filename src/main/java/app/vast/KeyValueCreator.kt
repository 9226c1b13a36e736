/*
 * Rebuilds an Impression2 from a parcel by reading id and then url as strings, the order the
 * writer must use.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Impression2

class KeyValueCreator : Parcelable.Creator<Impression2> {
    override fun createFromParcel(parcel: Parcel): Impression2 = Impression2(
        id = parcel.readString(),
        url = parcel.readString(),
    )

    override fun newArray(size: Int): Array<Impression2?> = arrayOfNulls(size)
}
