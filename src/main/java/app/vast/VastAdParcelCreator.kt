/*
 * Rebuilds a Verification from a parcel, handing each nested list entry to that type's own
 * CREATOR.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ExecutableResource
import tech.jalvalor.altenia.vast4.JavaScriptResource
import tech.jalvalor.altenia.vast4.TrackingEvent
import tech.jalvalor.altenia.vast4.Verification

/** CREATOR for [Verification]. */
class VastAdParcelCreator : Parcelable.Creator<Verification> {
    /**
     * Layout: vendor, three counted lists, then verificationParameters. Each list is a count followed
     * by its entries.
     */
    override fun createFromParcel(parcel: Parcel): Verification =
        Verification(
            vendor = parcel.readString(),
            javaScriptResources = ArrayList<JavaScriptResource>().apply {
                // The leading int gives how many JavaScriptResource entries follow; 0 leaves the
                // list empty.
                repeat(parcel.readInt()) { add(JavaScriptResource.CREATOR.createFromParcel(parcel)) }
            },
            executableResources = ArrayList<ExecutableResource>().apply {
                // Reading starts right after the last JavaScriptResource, so each nested CREATOR
                // must consume exactly what its writer wrote.
                repeat(parcel.readInt()) { add(ExecutableResource.CREATOR.createFromParcel(parcel)) }
            },
            trackingEvents = ArrayList<TrackingEvent>().apply {
                // Same count-then-entries layout; verificationParameters is read only after all
                // tracking events.
                repeat(parcel.readInt()) { add(TrackingEvent.CREATOR.createFromParcel(parcel)) }
            },
            verificationParameters = parcel.readString(),
        )

    override fun newArray(size: Int): Array<Verification?> = arrayOfNulls(size)
}
