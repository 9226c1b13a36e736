/*
 * Holds an optional click id and its url, written to a Parcel as two strings with the id first;
 * the creator must read them in the same order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringPairParcelCreatorB

data class CustomClick(
    val id: String?,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomClick> = StringPairParcelCreatorB()
    }
}
