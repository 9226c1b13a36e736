/*
 * Pairs an optional authority with a required category value; both fields drive equality and
 * hashing, and writeToParcel writes authority then value as two strings.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.TrackingPairParcelCreator

class AdCategory internal constructor(
    val authority: String?,
    val value: String
) : Parcelable {

    override fun toString(): String {
        return "AdCategory(authority=$authority, value=$value)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdCategory) return false

        if (authority != other.authority) return false
        if (value != other.value) return false

        return true
    }

    /**
     * A null authority contributes 0, so AdCategory(null, v) hashes to exactly v.hashCode().
     */
    override fun hashCode(): Int {
        var result = authority?.hashCode() ?: 0
        result = 31 * result + value.hashCode()
        return result
    }

    /**
     * InLineAd.writeToParcel writes each category as these same two strings in this order instead
     * of calling this method, so both layouts must stay in step.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(authority)
        out.writeString(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdCategory> = TrackingPairParcelCreator()
    }
}
