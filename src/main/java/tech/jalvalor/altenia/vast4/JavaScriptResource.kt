/*
 * Describes a script resource by an optional API framework, a browser-optional flag and a url, and
 * writes them into a Parcel in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.FlaggedStringParcelCreator

data class JavaScriptResource(
    val apiFramework: String?,
    val browserOptional: Boolean,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.apiFramework)
        // The flag sits between the two strings as the int 1 or 0.
        out.writeInt(if (this.browserOptional) 1 else 0)
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JavaScriptResource> = FlaggedStringParcelCreator()
    }
}
