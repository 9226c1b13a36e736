/*
 * Holds a verification extension made of a source layer number and two optional impression URLs,
 * compared, hashed and printed by all three. writeToParcel puts the layer last, after both URLs,
 * and the shared CREATOR has to read the fields back in that same order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.VerificationCreator

class ActiveView internal constructor(
    val sourceLayer: Int,
    val measurableImpressionUrl: String?,
    val viewableImpressionUrl: String?
) : AbstractExtension() {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActiveView) return false

        if (measurableImpressionUrl != other.measurableImpressionUrl) return false
        if (viewableImpressionUrl != other.viewableImpressionUrl) return false
        if (sourceLayer != other.sourceLayer) return false

        return true
    }

    override fun hashCode(): Int {
        // Nulls hash as 0 and an Int hashes to itself, so two null URLs with sourceLayer 2 give 31
        // * 0 + 2 = 2.
        var result = measurableImpressionUrl?.hashCode() ?: 0
        result = 31 * result + (viewableImpressionUrl?.hashCode() ?: 0)
        result = 31 * result + sourceLayer.hashCode()
        return result
    }

    override fun toString(): String {
        return "ActiveView(measurableImpressionUrl=$measurableImpressionUrl, viewableImpressionUrl=$viewableImpressionUrl, sourceLayer=$sourceLayer)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(measurableImpressionUrl)
        out.writeString(viewableImpressionUrl)
        out.writeInt(sourceLayer)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActiveView> = VerificationCreator()
    }
}
