/*
 * Carries an ad-parameters string with an XML-encoded flag and writes both, in that order, into a
 * Parcel.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringBooleanParcelCreator

data class AdParameters(
    val value: String,
    val xmlEncoded: Boolean,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.value)
        // The Boolean is stored as the int 1 or 0.
        out.writeInt(if (this.xmlEncoded) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdParameters> = StringBooleanParcelCreator()
    }
}
