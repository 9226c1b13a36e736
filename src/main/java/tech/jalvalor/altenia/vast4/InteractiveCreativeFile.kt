/*
 * Describes an interactive creative file by optional type and API framework, a required URL and a
 * variable-duration flag. All four fields drive equality and hashing, and writeToParcel writes
 * type, framework, flag, then URL.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.FlaggedParcelCreator

class InteractiveCreativeFile internal constructor(
    val type: String?,
    val apiFramework: String?,
    val url: String,
    val variableDuration: Boolean
) : Parcelable {

    override fun toString(): String {
        return "InteractiveCreativeFile(type=$type, apiFramework=$apiFramework, variableDuration=$variableDuration, url=$url)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InteractiveCreativeFile) return false

        if (type != other.type) return false
        if (apiFramework != other.apiFramework) return false
        if (variableDuration != other.variableDuration) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (apiFramework?.hashCode() ?: 0)
        // The flag adds 1 for true or 0 for false, matching its Parcel encoding; null type and
        // framework with true give 31 * 1 + url.hashCode(), that is 31 + url.hashCode().
        result = 31 * result + (if (variableDuration) 1 else 0)
        result = 31 * result + url.hashCode()
        return result
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(apiFramework)
        // The flag travels as int 1 or 0, and the CREATOR has to turn that int back into a
        // Boolean.
        out.writeInt(if (variableDuration) 1 else 0)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InteractiveCreativeFile> = FlaggedParcelCreator()
    }
}
