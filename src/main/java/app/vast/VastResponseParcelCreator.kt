/*
 * Rebuilds a NonLinearAds from a parcel as two count-prefixed lists: nonlinear items, then
 * tracking events.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.NonLinear
import tech.jalvalor.altenia.vast4.NonLinearAds
import tech.jalvalor.altenia.vast4.TrackingEvent

/** CREATOR for [NonLinearAds]. */
class VastResponseParcelCreator : Parcelable.Creator<NonLinearAds> {
    override fun createFromParcel(parcel: Parcel): NonLinearAds =
        NonLinearAds(
            nonLinears = ArrayList<NonLinear>().apply {
                // With a count of 2, two NonLinear entries are read back to back before the
                // tracking count.
                repeat(parcel.readInt()) { add(NonLinear.CREATOR.createFromParcel(parcel)) }
            },
            trackingEvents = ArrayList<TrackingEvent>().apply {
                // A count of 0 leaves trackingEvents empty.
                repeat(parcel.readInt()) { add(TrackingEvent.CREATOR.createFromParcel(parcel)) }
            },
        )

    override fun newArray(size: Int): Array<NonLinearAds?> = arrayOfNulls(size)
}
