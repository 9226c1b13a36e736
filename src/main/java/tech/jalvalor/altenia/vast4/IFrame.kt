/*
 * Holds one URL as a CreativeResource, with equality, hash and text form all based on that URL and
 * a parcel form of the URL alone.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import app.vast.ImpressionUrlCreator

class IFrame(val url: String) : CreativeResource() {
    companion object {
        @JvmField
        val CREATOR = ImpressionUrlCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IFrame) return false

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

    override fun toString(): String {
        return "IFrame(url=$url)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Only the url is written, so a reader must take back a single string.
        dest.writeString(url)
    }
}
