/*
 * Rebuilds an ActiveView from a parcel by reading two strings and then an int, in that fixed
 * order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ActiveView

class VerificationCreator : Parcelable.Creator<ActiveView> {
    override fun createFromParcel(parcel: Parcel): ActiveView {
        val firstString = parcel.readString()
        val secondString = parcel.readString()
        val intValue = parcel.readInt()
        // The int read last becomes the first constructor argument, so the parcel order and the
        // argument order differ.
        return ActiveView(
            intValue,
            firstString,
            secondString,
        )
    }

    override fun newArray(size: Int): Array<ActiveView?> = arrayOfNulls(size)
}
