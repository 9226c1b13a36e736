/*
 * Rebuilds a NonLinear from a parcel, reading in the same fixed order the writer used. Each
 * nullable number or Boolean is an int flag, where 0 means null, followed by the value only when
 * the flag is non-zero. The resource is read with CreativeResource's class loader and is required:
 * the !! throws if a null was written. The click trackings come back as a string list, and
 * adParameters uses the same flag and CREATOR pattern as LinearAd.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdParameters
import tech.jalvalor.altenia.vast4.CreativeResource
import tech.jalvalor.altenia.vast4.NonLinear

/** CREATOR for [NonLinear]. */
class NonLinearParcelCreator : Parcelable.Creator<NonLinear> {
    /**
     * Read order mirrors the writer. The resource was written with writeParcelable, so its
     * concrete class is read back from the parcel.
     */
    override fun createFromParcel(parcel: Parcel): NonLinear = NonLinear(
        id = parcel.readString(),
        width = parcel.readInt(),
        height = parcel.readInt(),
        expandedWidth = if (parcel.readInt() == 0) null else parcel.readInt(),
        expandedHeight = if (parcel.readInt() == 0) null else parcel.readInt(),
        scalable = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        maintainAspectRatio = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        minSuggestedDuration = parcel.readString(),
        apiFramework = parcel.readString(),
        adSlotId = parcel.readString(),
        pxratio = if (parcel.readInt() == 0) null else parcel.readFloat(),
        resource = parcel.readParcelable<CreativeResource>(CreativeResource::class.java.classLoader)!!,
        nonLinearClickThrough = parcel.readString(),
        nonLinearClickTrackings = parcel.createStringArrayList(),
        adParameters = if (parcel.readInt() == 0) null else AdParameters.CREATOR.createFromParcel(parcel),
    )

    /**
     * Returns an array of the requested size with every slot null, for the platform to fill.
     */
    override fun newArray(size: Int): Array<NonLinear?> = arrayOfNulls(size)
}
