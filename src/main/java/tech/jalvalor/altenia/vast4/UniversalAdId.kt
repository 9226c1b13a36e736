/*
 * Holds a universal ad identifier as an optional registry name and a required value; both drive
 * equality and hashing, and writeToParcel writes registry then value.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringPairParcelCreator

class UniversalAdId internal constructor(
    val idRegistry: String?,
    val idValue: String
) : Parcelable {

    override fun toString(): String {
        return "UniversalAdId(idRegistry=$idRegistry, idValue=$idValue)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UniversalAdId) return false

        if (idRegistry != other.idRegistry) return false
        if (idValue != other.idValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = idRegistry?.hashCode() ?: 0
        result = 31 * result + idValue.hashCode()
        return result
    }

    /**
     * Creative.writeToParcel writes these two strings inline for each ID rather than calling this
     * method, so both must keep the registry-then-value order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(idRegistry)
        out.writeString(idValue)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UniversalAdId> = StringPairParcelCreator()
    }
}
