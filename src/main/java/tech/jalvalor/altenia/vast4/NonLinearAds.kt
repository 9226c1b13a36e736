/*
 * Holds the non-linear creatives of an ad together with their tracking events, and lets the whole
 * group be flattened into an Android Parcel. Equality, hashing and toString are all built from the
 * two lists, so two containers match only when both lists hold equal elements in the same order.
 * writeToParcel lays down the creatives first and the tracking events second, so anything reading
 * the parcel must take them in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.VastResponseParcelCreator

/**
 * Container for the non-linear creatives of an ad.
 *
 * IAB VAST 4.x `NonLinearAds` element.
 */
class NonLinearAds(

    /**
     * List of [NonLinear] creative element.
     */
    val nonLinears: List<NonLinear>,

    /**
     * List of the non-linear tracking elements.
     */
    val trackingEvents: List<TrackingEvent>

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is NonLinearAds) {
            return false
        }

        if (nonLinears != other.nonLinears) {
            return false
        }

        if (trackingEvents != other.trackingEvents) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        // Folds the second list's hash into the first with the factor 31, so moving the same
        // elements from one list to the other changes the result.
        var result = nonLinears.hashCode()
        result = 31 * result + trackingEvents.hashCode()
        return result
    }

    override fun toString(): String {
        return "NonLinearAds(nonLinears=$nonLinears, trackingEvents=$trackingEvents)"
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Each list is written as its size followed by its elements
        out.writeInt(nonLinears.size)
        val nonLinearsIterator = nonLinears.iterator()
        while (nonLinearsIterator.hasNext()) {
            val element = nonLinearsIterator.next()
            // Each NonLinear writes its fields inline, with no class marker or length of its own,
            // so the count written before the loop is the only way to tell where this list ends.
            element.writeToParcel(out, flags)
        }
        out.writeInt(trackingEvents.size)
        val trackingEventsIterator = trackingEvents.iterator()
        while (trackingEventsIterator.hasNext()) {
            val element = trackingEventsIterator.next()
            element.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<NonLinearAds> =VastResponseParcelCreator()
    }
}
