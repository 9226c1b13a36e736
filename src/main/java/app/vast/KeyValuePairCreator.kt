/*
 * Rebuilds an Advertiser from a Parcel by reading two strings in sequence; newArray returns a
 * null-filled array of the requested size.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Advertiser

// -- Advertiser --

class KeyValuePairCreator : Parcelable.Creator<Advertiser> {
    override fun createFromParcel(parcel: Parcel): Advertiser = Advertiser(parcel.readString(), parcel.readString())
    override fun newArray(size: Int): Array<out Advertiser?> = arrayOfNulls(size)
}
