/*
 * Holds one blocked ad category, an optional authority and a required value, and lets it travel in
 * a Parcel. writeToParcel puts authority first and then value. Equality and hashing use both
 * fields, and a null authority hashes as 0.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringPairCreator

class BlockedAdCategory(
    val authority: String?,
    val value: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(authority)
        parcel.writeString(value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlockedAdCategory) return false

        if (authority != other.authority) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        // For example, a null authority with value "x" gives 0 * 31 + "x".hashCode(), so the
        // result is just the value's hash.
        return (authority?.hashCode() ?: 0) * 31 + value.hashCode()
    }

    override fun toString(): String {
        return "BlockedAdCategory(authority=$authority, value=$value)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockedAdCategory> = StringPairCreator()
    }
}
