/*
 * Rebuilds a Pricing from a parcel in write order: model, currency, value.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Pricing

/** CREATOR for [Pricing]. */
class EnumParcelCreator : Parcelable.Creator<Pricing> {
    /**
     * model must arrive as a non-null name of an existing enum constant; otherwise the read
     * throws.
     */
    override fun createFromParcel(parcel: Parcel): Pricing =
        Pricing(
            model = enumValueOf(parcel.readString()!!),
            currency = parcel.readString(),
            value = parcel.readDouble(),
        )

    override fun newArray(size: Int): Array<Pricing?> = arrayOfNulls(size)
}
