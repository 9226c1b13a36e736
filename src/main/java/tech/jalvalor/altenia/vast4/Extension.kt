/*
 * Holds one extension as an optional type string and its XML text, and makes it Parcelable by
 * writing type and then xmlData. equals and hashCode compare and combine the same two fields.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ValuePairCreator

class Extension(
    val type: String?,
    val xmlData: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(xmlData)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Extension) return false

        if (type != other.type) return false
        if (xmlData != other.xmlData) return false

        return true
    }

    override fun hashCode(): Int {
        // A null type adds 0, so Extension(null, s) hashes the same as s.hashCode(), while equals
        // still tells it apart from any non-null type.
        return (type?.hashCode() ?: 0) * 31 + xmlData.hashCode()
    }

    override fun toString(): String {
        return "Extension(type=$type, xmlData=$xmlData)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Extension> = ValuePairCreator()
    }
}
