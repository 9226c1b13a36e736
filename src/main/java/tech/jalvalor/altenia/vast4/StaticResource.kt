/*
 * Pairs an optional creative type with a required URL, compares and hashes by both, and parcels
 * them as two strings.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.NameValueCreator

class StaticResource(
    val creativeType: String?,
    val url: String,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = NameValueCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticResource) return false

        if (creativeType != other.creativeType) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = creativeType?.hashCode() ?: 0
        // Example: a null creativeType starts at 0, so the hash is 31 * 0 + url.hashCode(), which
        // is just the url's hash.
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "StaticResource(creativeType=$creativeType, url=$url)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // Icon and IconClickFallbackImage write these two strings inline in this same order.
        dest.writeString(creativeType)
        dest.writeString(url)
    }
}
