package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdParameters
import tech.jalvalor.altenia.vast4.Companion
import tech.jalvalor.altenia.vast4.HtmlResource
import tech.jalvalor.altenia.vast4.IFrameResource
import tech.jalvalor.altenia.vast4.StaticResource
import tech.jalvalor.altenia.vast4.TrackingEvent

class CreativeParcelCreator : Parcelable.Creator<Companion> {
    /**
     * Fields are read in a fixed order that must match the writer exactly. Nullable numbers take
     * an int flag first: 0 means null and nothing more is read, otherwise the value follows.
     * renderingMode must be a non-null MediaKind name, or reading throws. Lists are a count
     * followed by that many records.
     */
    override fun createFromParcel(parcel: Parcel): Companion = Companion(
        id = parcel.readString(),
        width = parcel.readInt(),
        height = parcel.readInt(),
        assetWidth = if (parcel.readInt() == 0) null else parcel.readInt(),
        assetHeight = if (parcel.readInt() == 0) null else parcel.readInt(),
        expandedWidth = if (parcel.readInt() == 0) null else parcel.readInt(),
        expandedHeight = if (parcel.readInt() == 0) null else parcel.readInt(),
        apiFramework = parcel.readString(),
        adSlotId = parcel.readString(),
        pxratio = if (parcel.readInt() == 0) null else parcel.readFloat(),
        renderingMode = MediaKind.valueOf(parcel.readString()!!),
        staticResource = if (parcel.readInt() == 0) null else StaticResource.CREATOR.createFromParcel(parcel),
        iFrameResource = if (parcel.readInt() == 0) null else IFrameResource.CREATOR.createFromParcel(parcel),
        htmlResource = if (parcel.readInt() == 0) null else HtmlResource.CREATOR.createFromParcel(parcel),
        altText = parcel.readString(),
        companionClickThrough = parcel.readString(),
        companionClickTrackings = parcel.createStringArrayList(),
        adParameters = if (parcel.readInt() == 0) null else AdParameters.CREATOR.createFromParcel(parcel),
        trackingEvents = parcel.readInt().let { size ->
            ArrayList<TrackingEvent>(size).apply { repeat(size) { add(TrackingEvent.CREATOR.createFromParcel(parcel)) } }
        },
    )

    override fun newArray(size: Int): Array<Companion?> = arrayOfNulls(size)
}
