/*
 * Holds one HTML string as a CreativeResource, compares and hashes by that string, and parcels it
 * as a single string.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import app.vast.DefaultRequest

class Html(val html: String) : CreativeResource() {
    override fun toString() = "Html(html=$html)"

    companion object {
        @JvmField
        val CREATOR = DefaultRequest()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Html) return false

        if (html != other.html) return false

        return true
    }

    override fun hashCode(): Int {
        return html.hashCode()
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // The whole parcel form is this one string, so a reader consumes exactly one string.
        dest.writeString(html)
    }
}
