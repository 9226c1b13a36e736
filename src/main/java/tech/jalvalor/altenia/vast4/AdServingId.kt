/*
 * Wraps a serving identifier string with a source layer number as an extension; equality and
 * hashing use both, and writeToParcel writes the string before the int.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringIntParcelCreator

class AdServingId internal constructor(
    val id: String,
    val sourceLayer: Int,
) : AbstractExtension() {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdServingId) return false

        if (id != other.id) return false
        if (sourceLayer != other.sourceLayer) return false

        return true
    }

    override fun hashCode(): Int {
        // Example: id "a" (hashCode 97) with sourceLayer 1 gives 31 * 97 + 1 = 3008.
        var result = id.hashCode()
        result = 31 * result + sourceLayer.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdServingId(id=$id, sourceLayer=$sourceLayer)"
    }

    /**
     * The CREATOR has to read a string and then an int to match this order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(sourceLayer)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdServingId> = StringIntParcelCreator()
    }
}
