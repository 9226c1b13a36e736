/*
 * Holds one creative extension as an optional type and its raw XML text; both fields drive
 * equality and hashing, and writeToParcel writes type then XML as two strings.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringPairParcelCreatorAlt

class CreativeExtension internal constructor(
    val type: String?,
    val xmlData: String
) : Parcelable {

    override fun toString(): String {
        return "CreativeExtension(type=$type, xmlData=$xmlData)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CreativeExtension) return false

        if (type != other.type) return false
        if (xmlData != other.xmlData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + xmlData.hashCode()
        return result
    }

    /**
     * Creative.writeToParcel emits these same two strings inline for each extension instead of
     * calling this method, so the two layouts must stay in step.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(xmlData)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CreativeExtension> = StringPairParcelCreatorAlt()
    }
}
