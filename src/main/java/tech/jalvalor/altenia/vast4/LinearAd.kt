/*
 * Bundles a linear ad's skip offset, duration, optional parameters and click data, media files,
 * icons and tracking events, and writes them to a Parcel, handing nested objects to their own
 * writeToParcel. The matching creator must read each field, flag and count in exactly this order,
 * so reordering any write breaks reading.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.LinearAdParcelCreator

data class LinearAd(
    val skipOffset: String?,
    val duration: String,
    val adParameters: AdParameters?,
    val mediaFiles: MediaFiles,
    val videoClicks: VideoClicks?,
    val icons: List<Icon>,
    val trackingEvents: List<TrackingEvent>,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.skipOffset)
        out.writeString(this.duration)
        // Optional values are preceded by a 0/1 presence flag
        val adParameters = this.adParameters
        if (adParameters == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // These fields are written inline, in the same layout that AdParameters.writeToParcel
            // produces.
            out.writeString(adParameters.value)
            out.writeInt(if (adParameters.xmlEncoded) 1 else 0)
        }
        this.mediaFiles.writeToParcel(out, flags)
        val videoClicks = this.videoClicks
        if (videoClicks == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            videoClicks.writeToParcel(out, flags)
        }
        // Lists are written as their size followed by each element
        out.writeInt(this.icons.size)
        for (icon in this.icons) {
            icon.writeToParcel(out, flags)
        }
        out.writeInt(this.trackingEvents.size)
        for (trackingEvent in this.trackingEvents) {
            trackingEvent.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LinearAd> = LinearAdParcelCreator()
    }
}
