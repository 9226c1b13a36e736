/*
 * Carries one companion creative's sizes, resources, click URLs and tracking events through an
 * Android Parcel. writeToParcel writes each property in declaration order. Nullable numbers and
 * nested resources go behind an int presence marker, and each tracking event is written by
 * TrackingEvent.writeToParcel. Any reader must consume the values in exactly this sequence and
 * with the same types.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.CreativeParcelCreator
import app.vast.MediaKind

/**
 * A companion creative with its resources, click tracking and tracking events.
 */
data class Companion(
    val id: String?,
    val width: Int,
    val height: Int,
    val assetWidth: Int?,
    val assetHeight: Int?,
    val expandedWidth: Int?,
    val expandedHeight: Int?,
    val apiFramework: String?,
    val adSlotId: String?,
    val pxratio: Float?,
    val renderingMode: MediaKind,
    val staticResource: StaticResource?,
    val iFrameResource: IFrameResource?,
    val htmlResource: HtmlResource?,
    val altText: String?,
    val companionClickThrough: String?,
    val companionClickTrackings: List<String>,
    val adParameters: AdParameters?,
    val trackingEvents: List<TrackingEvent>,
) : Parcelable {
    /**
     * The write order is the format: adding, removing or reordering a write shifts every later
     * value for the reader. writeString accepts null, so nullable strings need no marker.
     */
    override fun writeToParcel(
        out: Parcel,
        flags: Int,
    ) {
        out.writeString(id)
        out.writeInt(width)
        out.writeInt(height)
        // A null value writes a single 0. assetWidth = 300 writes 1 then 300, so a present zero
        // (1, 0) stays distinct from absence.
        assetWidth.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(it) }
        }
        assetHeight.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(it) }
        }
        expandedWidth.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(it) }
        }
        expandedHeight.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(it) }
        }
        out.writeString(apiFramework)
        out.writeString(adSlotId)
        pxratio.let {
            // Same marker scheme, but the payload after a 1 is a float, not an int.
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeFloat(it) }
        }
        // The enum is stored by constant name, so renaming a MediaKind constant changes the
        // written data.
        out.writeString(renderingMode.name)
        // Nested resources are written field by field, not as parcelables; here a 1 is followed by
        // creativeType, then url.
        staticResource.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeString(it.creativeType)
                out.writeString(it.url)
            }
        }
        iFrameResource.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeString(it.url)
            }
        }
        htmlResource.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeString(it.html)
            }
        }
        out.writeString(altText)
        out.writeString(companionClickThrough)
        out.writeStringList(companionClickTrackings)
        adParameters.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeString(it.value)
                out.writeInt(if (it.xmlEncoded) 1 else 0)
            }
        }
        // Size followed by each element, without per-element null markers
        out.writeInt(trackingEvents.size)
        for (event in trackingEvents) {
            event.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<tech.jalvalor.altenia.vast4.Companion> = CreativeParcelCreator()
    }
}
