/*
 * Rebuilds a ClickTracking from a parcel, reading id then url; both are nullable.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ClickTracking

/** CREATOR for [ClickTracking]. */
class ErrorPairParcelCreator : Parcelable.Creator<ClickTracking> {
    /**
     * Read order must match the write order, or id and url swap.
     */
    override fun createFromParcel(parcel: Parcel): ClickTracking =
        ClickTracking(
            id = parcel.readString(),
            url = parcel.readString(),
        )

    override fun newArray(size: Int): Array<ClickTracking?> = arrayOfNulls(size)
}
