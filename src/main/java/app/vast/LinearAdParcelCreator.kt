/*
 * Rebuilds a LinearAd by reading its fields back in exactly the order the writer put them, so any
 * change on one side has to be made on the other, or every later read is shifted. A flag of 0
 * gives null and any other value means the object follows; nested types are read by their own
 * CREATORs, and each list is a count followed by that many elements.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdParameters
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.LinearAd
import tech.jalvalor.altenia.vast4.MediaFiles
import tech.jalvalor.altenia.vast4.TrackingEvent
import tech.jalvalor.altenia.vast4.VideoClicks

/** CREATOR for [LinearAd]. */
class LinearAdParcelCreator : Parcelable.Creator<LinearAd> {
    /**
     * Order is skipOffset, duration, the flagged adParameters, mediaFiles (no flag), the flagged
     * videoClicks, then the icon and tracking event lists.
     */
    override fun createFromParcel(parcel: Parcel): LinearAd = LinearAd(
        skipOffset = parcel.readString(),
        duration = parcel.readString(),
        adParameters = if (parcel.readInt() == 0) null else AdParameters.CREATOR.createFromParcel(parcel),
        mediaFiles = MediaFiles.CREATOR.createFromParcel(parcel),
        videoClicks = if (parcel.readInt() == 0) null else VideoClicks.CREATOR.createFromParcel(parcel),
        icons = parcel.readInt().let { size ->
            ArrayList<Icon>(size).apply { repeat(size) { add(Icon.CREATOR.createFromParcel(parcel)) } }
        },
        trackingEvents = parcel.readInt().let { size ->
            ArrayList<TrackingEvent>(size).apply { repeat(size) { add(TrackingEvent.CREATOR.createFromParcel(parcel)) } }
        },
    )

    /**
     * Returns an array of the requested size with every slot null, which the platform fills when
     * it reads a typed array.
     */
    override fun newArray(size: Int): Array<LinearAd?> = arrayOfNulls(size)
}
