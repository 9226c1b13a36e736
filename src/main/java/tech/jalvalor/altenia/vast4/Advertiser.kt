/*
 * Stores an advertiser name and an optional id; writeToParcel emits the name, then the id, as
 * strings, and the creator must read them in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.KeyValuePairCreator

data class Advertiser(
    val name: String,
    val id: String?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
        out.writeString(this.id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Advertiser> = KeyValuePairCreator()
    }
}
