/*
 * Rebuilds an Unknown from a parcel by reading two strings and then an int, in that fixed order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Unknown

class ExtensionCreator2 : Parcelable.Creator<Unknown> {
    override fun createFromParcel(parcel: Parcel): Unknown {
        val firstString = parcel.readString()
        val secondString = parcel.readString()
        val intValue = parcel.readInt()
        // The int is read last but passed first, so the order of arguments differs from the order
        // of reads.
        return Unknown(
            intValue,
            firstString,
            secondString,
        )
    }

    override fun newArray(size: Int): Array<Unknown?> = arrayOfNulls(size)
}
