/*
 * Describes an executable resource by an optional API framework, an optional type and a url, and
 * writes the three as strings in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.TrackingEventCreator

data class ExecutableResource(
    val apiFramework: String?,
    val type: String?,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.apiFramework)
        out.writeString(this.type)
        // The url is the only non-null field.
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ExecutableResource> = TrackingEventCreator()
    }
}
