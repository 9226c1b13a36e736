/*
 * Holds the verifications taken from one source layer, as an AbstractExtension. Its parcel form is
 * the sourceLayer int, then the verification count, then each verification written by its own
 * writeToParcel. equals and hashCode use both fields.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.IndexedListCreator

class PromotedVerification(
    val sourceLayer: Int,
    val verifications: List<Verification>
) : AbstractExtension() {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // sourceLayer comes before the list here, so a reader takes one int before the count.
        parcel.writeInt(sourceLayer)
        // The list is written as its size followed by each element.
        parcel.writeInt(verifications.size)
        for (verification in verifications) {
            verification.writeToParcel(parcel, flags)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PromotedVerification) return false

        if (sourceLayer != other.sourceLayer) return false
        if (verifications != other.verifications) return false

        return true
    }

    override fun hashCode(): Int {
        // For example, sourceLayer 2 with an empty list gives 31 * 2 + 1 = 63.
        var result = sourceLayer
        result = 31 * result + verifications.hashCode()
        return result
    }

    override fun toString(): String {
        return "PromotedVerification(sourceLayer=$sourceLayer, verifications=$verifications)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PromotedVerification> = IndexedListCreator()
    }
}
