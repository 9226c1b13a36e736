/*
 * Rebuilds AdSystem objects from a Parcel for Android's Parcelable mechanism, so the read order
 * here must match the written order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdSystem

/** CREATOR for [AdSystem]. */
class AdSystemParcelCreator : Parcelable.Creator<AdSystem> {
    /**
     * Reads name, then the nullable version.
     */
    override fun createFromParcel(parcel: Parcel): AdSystem =
        AdSystem(
            name = parcel.readString(),
            version = parcel.readString(),
        )

    /**
     * Returns an all-null array of the requested size.
     */
    override fun newArray(size: Int): Array<AdSystem?> = arrayOfNulls(size)
}
