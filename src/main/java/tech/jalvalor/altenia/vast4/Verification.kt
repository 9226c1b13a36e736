/*
 * Describes one verification entry of a VAST response: the vendor, its JavaScript and executable
 * resources, its tracking events and an optional parameters string. equals and hashCode use all
 * five fields; a null vendor or verificationParameters matches only another null and hashes as 0.
 * writeToParcel keeps declaration order: vendor first, then the three counted lists, then
 * verificationParameters last. Anything reading the parcel must follow that same sequence.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.VastAdParcelCreator

/**
 * IAB VAST 4.x `Verification` element.
 */
class Verification(
    val vendor: String?,
    val javaScriptResources: List<JavaScriptResource>,
    val executableResources: List<ExecutableResource>,
    val trackingEvents: List<TrackingEvent>,
    val verificationParameters: String?

) : Parcelable {

    override fun hashCode(): Int {
        // With vendor and verificationParameters null and all three lists empty (an empty list
        // hashes to 1), the result runs 0, 1, 32, 993, then 30783.
        var result = vendor?.hashCode() ?: 0
        result = 31 * result + javaScriptResources.hashCode()
        result = 31 * result + executableResources.hashCode()
        result = 31 * result + trackingEvents.hashCode()
        result = 31 * result + (verificationParameters?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Verification) {
            return false
        }

        if (vendor != other.vendor) {
            return false
        }

        if (javaScriptResources != other.javaScriptResources) {
            return false
        }

        if (executableResources != other.executableResources) {
            return false
        }

        if (trackingEvents != other.trackingEvents) {
            return false
        }

        if (verificationParameters != other.verificationParameters) {
            return false
        }

        return true
    }

    override fun toString(): String {
        return "Verification(vendor=$vendor, javaScriptResources=$javaScriptResources, " +
                "executableResources=$executableResources, " +
                "trackingEvents=$trackingEvents, verificationParameters=$verificationParameters)"
    }


    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(vendor)
        // Each list is written as its size followed by its elements
        out.writeInt(javaScriptResources.size)
        val javaScriptResourcesIterator = javaScriptResources.iterator()
        while (javaScriptResourcesIterator.hasNext()) {
            val javaScriptResource = javaScriptResourcesIterator.next()
            javaScriptResource.writeToParcel(out, flags)
        }
        out.writeInt(executableResources.size)
        val executableResourcesIterator = executableResources.iterator()
        while (executableResourcesIterator.hasNext()) {
            val executableResource = executableResourcesIterator.next()
            // Executable resources are not asked to write themselves; their apiFramework, type and
            // url go in here as three strings per element, so a reader must take exactly three
            // strings for each counted item.
            out.writeString(executableResource.apiFramework)
            out.writeString(executableResource.type)
            out.writeString(executableResource.url)
        }
        out.writeInt(trackingEvents.size)
        val trackingEventsIterator = trackingEvents.iterator()
        while (trackingEventsIterator.hasNext()) {
            val trackingEvent = trackingEventsIterator.next()
            trackingEvent.writeToParcel(out, flags)
        }
        // Written after every list, so it can only be read once all three lists have been
        // consumed.
        out.writeString(verificationParameters)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<Verification> =VastAdParcelCreator()
    }
}
