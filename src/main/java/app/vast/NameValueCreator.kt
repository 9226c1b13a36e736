/*
 * Rebuilds a StaticResource from a Parcel by reading two strings in order; newArray returns a
 * null-filled array of the requested size for bulk reads.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.StaticResource

// -- StaticResource --

class NameValueCreator : Parcelable.Creator<StaticResource> {
    override fun createFromParcel(parcel: Parcel): StaticResource = StaticResource(parcel.readString(), parcel.readString())
    override fun newArray(size: Int): Array<out StaticResource?> = arrayOfNulls(size)
}
