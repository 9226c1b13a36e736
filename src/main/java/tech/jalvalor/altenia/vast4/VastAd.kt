/*
 * Models one ad entry with an optional id, sequence and conditional flag, a required AdType, and
 * optional inline and wrapper bodies. It is made Parcelable by writing the fields in declaration
 * order. Each nullable non-string field is preceded by a 0 or 1 presence flag. Nested bodies are
 * written by their own writeToParcel calls, so their bytes sit inline between the flags. equals
 * and hashCode use all six fields.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ComplexRecordCreator
import app.vast.AdType

class VastAd(
    val id: String?,
    val sequence: Int?,
    val adType: AdType,
    val conditionalAd: Boolean?,
    val inline: InLineAd?,
    val wrapper: WrapperAd?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Optional values are written as a presence flag followed by the value.
        if (sequence == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sequence)
        }
        // adType is stored as its enum constant's name string, not its ordinal.
        parcel.writeString(adType.name)
        if (conditionalAd == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // After the presence flag, true is written as 1 and false as 0. So false writes 1, 0,
            // and null writes only 0.
            parcel.writeInt(if (conditionalAd) 1 else 0)
        }
        // inline and wrapper each get their own flag, so a parcel can hold both, one or neither.
        if (inline == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            inline.writeToParcel(parcel, flags)
        }
        if (wrapper == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            wrapper.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VastAd) return false

        if (id != other.id) return false
        if (sequence != other.sequence) return false
        if (adType != other.adType) return false
        if (conditionalAd != other.conditionalAd) return false
        if (inline != other.inline) return false
        if (wrapper != other.wrapper) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        // A null sequence hashes as 0, the same as a sequence of 0, so those two cases are told
        // apart only by equals.
        result = 31 * result + (sequence ?: 0)
        result = 31 * result + adType.hashCode()
        result = 31 * result + (conditionalAd?.hashCode() ?: 0)
        result = 31 * result + (inline?.hashCode() ?: 0)
        result = 31 * result + (wrapper?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VastAd(id=$id, sequence=$sequence, adType=$adType, " +
                "conditionalAd=$conditionalAd, inline=$inline, wrapper=$wrapper)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VastAd> = ComplexRecordCreator()
    }
}
