/*
 * Holds a pricing model, currency, amount and source layer, and writes them to a Parcel as string,
 * string, double and int in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.PricingCreator
import app.vast.PricingModel

data class PricingExtension(
    val model: PricingModel,
    val currency: String,
    val value: Double,
    val sourceLayer: Int
) : AbstractExtension() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The model is stored by its enum constant name.
        out.writeString(model.name)
        out.writeString(currency)
        out.writeDouble(value)
        out.writeInt(sourceLayer)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PricingExtension> = PricingCreator()
    }
}
