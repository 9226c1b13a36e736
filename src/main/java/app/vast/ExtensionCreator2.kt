package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ExtensionEntry

class ExtensionCreator2 : Parcelable.Creator<ExtensionEntry> {
    override fun createFromParcel(parcel: Parcel): ExtensionEntry {
        // The stream stores both strings before the int, but the constructor takes the int first.
        val firstString = parcel.readString()
        val secondString = parcel.readString()
        val intValue = parcel.readInt()
        return ExtensionEntry(
            intValue,
            firstString,
            secondString,
        )
    }

    override fun newArray(size: Int): Array<ExtensionEntry?> = arrayOfNulls(size)
}
