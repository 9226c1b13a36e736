/*
 * Pairs a system name with an optional version, written to a Parcel as two strings with the name
 * first.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.AdSystemParcelCreator

data class AdSystem(
    val name: String,
    val version: String?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
        // The version may be null and is written without a presence flag.
        out.writeString(this.version)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdSystem> = AdSystemParcelCreator()
    }
}
