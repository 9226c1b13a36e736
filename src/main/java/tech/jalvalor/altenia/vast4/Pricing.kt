package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.EnumParcelCreator
import app.vast.PricingModel

/**
 * IAB VAST 4.x `Pricing` element.
 */
class Pricing(

    /**
     * Attribute to indicate the pricing model (e.g., cpc, cpm).
     */
    val model: PricingModel,

    /**
     * The currency of the pricing value using ISO-4217 single-currency symbols (e.g., USD,
     * GBP, EURO)
     */
    val currency: String,

    /**
     * Pricing value.
     */
    val value: Double

) : Parcelable {

    override fun hashCode(): Int {
        var result = model.hashCode()
        result = 31 * result + currency.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Pricing) {
            return false
        }

        if (model != other.model) {
            return false
        }

        if (currency != other.currency) {
            return false
        }

        // compareTo is used instead of == so that equals agrees with Double.hashCode. NaN equals
        // NaN, while 0.0 and -0.0 differ, just as their hashes do.
        return value.compareTo(other.value) == 0
    }

    override fun toString(): String {
        return "Pricing(model=$model, currency=$currency, value=$value)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The model is written by constant name, so renaming a PricingModel constant changes the
        // written form.
        out.writeString(model.name)
        out.writeString(currency)
        out.writeDouble(value)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Pricing> =EnumParcelCreator()
    }
}
