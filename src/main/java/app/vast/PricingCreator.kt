/*
 * Rebuilds a PricingExtension from a Parcel, reading the model name, currency, value and source
 * layer in that order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.PricingExtension

class PricingCreator : Parcelable.Creator<PricingExtension> {
    override fun createFromParcel(parcel: Parcel): PricingExtension {
        // A null model string fails on the non-null assertion, and a name that is not a
        // PricingModel constant makes valueOf throw.
        val model = PricingModel.valueOf(parcel.readString()!!)
        return PricingExtension(
            model = model,
            currency = parcel.readString(),
            value = parcel.readDouble(),
            sourceLayer = parcel.readInt(),
        )
    }

    override fun newArray(size: Int) = arrayOfNulls<PricingExtension>(size)
}
