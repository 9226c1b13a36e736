/*
 * Keeps an extension whose contents are held only as its raw XML text, with an optional type and
 * the layer it came from, as an AbstractExtension. It is written to a parcel as type, xmlData and
 * then sourceLayer. equals and hashCode cover all three fields.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ExtensionCreator2

class Unknown(
    val sourceLayer: Int,
    val type: String?,
    val xmlData: String
) : AbstractExtension() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(xmlData)
        // Unlike the list-based PromotedVerification, sourceLayer is written last here, after both
        // strings.
        parcel.writeInt(sourceLayer)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Unknown) return false

        if (type != other.type) return false
        if (xmlData != other.xmlData) return false
        if (sourceLayer != other.sourceLayer) return false

        return true
    }

    override fun hashCode(): Int {
        // A null type starts the hash at 0 before xmlData and sourceLayer are folded in with
        // factor 31.
        var result = type?.hashCode() ?: 0
        result = 31 * result + xmlData.hashCode()
        result = 31 * result + sourceLayer
        return result
    }

    override fun toString(): String {
        return "Unknown(type=$type, xmlData=$xmlData, sourceLayer=$sourceLayer)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Unknown> = ExtensionCreator2()
    }
}
