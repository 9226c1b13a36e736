package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.NonLinearParcelCreator

/**
 * Defines details of independent, non-video object like a banner, divider and others.
 *
 * IAB VAST 4.x `NonLinear` element.
 */
class NonLinear(

    /**
     * An optional id string that can be used to uniquely identify the non-linear ad.
     */
    val id: String?,

    /**
     * One of two required attributes that provide the starting width of ad creative,
     * in pixels. The creative ad should be able to scale up from these dimensions to
     * fit the video player (although it may not be actually scaled).
     */
    val width: Int,

    /**
     * One of two required attributes that provide the starting height of ad creative,
     * in pixels. The creative ad should be able to scale up from these dimensions to
     * fit the video player (although it may not actually be scaled).
     */
    val height: Int,

    /**
     * Optional attribute that provides the expanded width of the ad creative, in pixels.
     */
    val expandedWidth: Int?,

    /**
     * Optional attribute that provides the expanded height of ad creative, in pixels.
     */
    val expandedHeight: Int?,

    /**
     * Optional attribute that indicates whether the ad creative can be scaled by the
     * video player up from its specified width and height.
     */
    val scalable: Boolean?,

    /**
     * Optional attribute to indicate whether the player presenting the video should try to maintain the aspect ratio
     * of the video ad when it scales it in size. A value of true means the player should keep the
     * original aspect ratio, while a value of false indicates the player does not need to maintain
     * the same aspect ratio when scaling.
     */
    val maintainAspectRatio: Boolean?,

    /**
     * Specifies how long the non-linear ad must appear on screen to be considered valid. The value is
     * in HH:MM:SS or HH:MM:SS.mmm format, with the .mmm representing milliseconds. If
     * not specified by VAST, the absolute minimum at which this non-linear ad creative can be considered
     * a valid impression is determined by the Video Player.
     */
    val minSuggestedDuration: String?,

    /**
     * Optional attribute to define the API framework for executable creative resources.
     * See JavaScriptResource apiFramework and ExecutableResource apiFramework for more information.
     */
    val apiFramework: String?,

    /**
     * Optional attribute used on NonLinear to share the name of a (VPAID) creative slot available
     * on the video player. This allows browser-side partners to exchange or request a non-linear by the
     * agreed slot name.
     */
    val adSlotId: String?,

    /**
     * Optional attribute on NonLinear, used to share the ratio of pixels to density-independent
     * pixels of a non-linear creative.
     */
    val pxratio: Float?,

    /**
     * One of HTMLResource, IFrameResource or StaticResource, that should be dependent on
     * the content of the overlay represented by this NonLinear.
     */
    val resource: CreativeResource,

    /**
     * An optional URL that may be opened if the user clicks on the overlay.
     */
    val nonLinearClickThrough: String?,

    /**
     * A list of NonLinearClickTracking URL strings indicating where to send tracking beacons if the user clicks on the ad.
     */
    val nonLinearClickTrackings: List<String>,

    /**
     * Optional escaped XML data block.
     */
    val adParameters: AdParameters?

) : Parcelable {

    override fun toString(): String {
        return "NonLinear(id=$id, width=$width, height=$height, expandedWidth=$expandedWidth," +
                " expandedHeight=$expandedHeight, scalable=$scalable, maintainAspectRatio=$maintainAspectRatio," +
                " minSuggestedDuration=$minSuggestedDuration, apiFramework=$apiFramework, adSlotId=$adSlotId," +
                " pxratio=$pxratio, resource=$resource, nonLinearClickThrough=$nonLinearClickThrough," +
                " nonLinearClickTrackings=$nonLinearClickTrackings, adParameters=$adParameters)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every field is compared, and the tracking list is compared in order. The same trackings in a
     * different order make two instances unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NonLinear) return false
        if (id != other.id) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (expandedWidth != other.expandedWidth) return false
        if (expandedHeight != other.expandedHeight) return false
        if (scalable != other.scalable) return false
        if (maintainAspectRatio != other.maintainAspectRatio) return false
        if (minSuggestedDuration != other.minSuggestedDuration) return false
        if (apiFramework != other.apiFramework) return false
        if (adSlotId != other.adSlotId) return false
        if (pxratio != other.pxratio) return false
        if (resource != other.resource) return false
        if (nonLinearClickThrough != other.nonLinearClickThrough) return false
        if (nonLinearClickTrackings != other.nonLinearClickTrackings) return false
        if (adParameters != other.adParameters) return false

        return true
    }

    /**
     * Nulls hash as 0 and each step multiplies by 31. It covers the same fields equals compares,
     * so equal instances hash alike.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + (expandedWidth?.hashCode() ?: 0)
        result = 31 * result + (expandedHeight?.hashCode() ?: 0)
        result = 31 * result + (scalable?.hashCode() ?: 0)
        result = 31 * result + (maintainAspectRatio?.hashCode() ?: 0)
        result = 31 * result + (minSuggestedDuration?.hashCode() ?: 0)
        result = 31 * result + (apiFramework?.hashCode() ?: 0)
        result = 31 * result + (adSlotId?.hashCode() ?: 0)
        result = 31 * result + (pxratio?.hashCode() ?: 0)
        result = 31 * result + resource.hashCode()
        result = 31 * result + (nonLinearClickThrough?.hashCode() ?: 0)
        result = 31 * result + nonLinearClickTrackings.hashCode()
        result = 31 * result + (adParameters?.hashCode() ?: 0)
        return result
    }

    /**
     * The write order below is the parcel layout. A Parcel stores no field names, so the reader
     * must consume each value, flag and list in exactly this sequence.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(width)
        out.writeInt(height)
        // Each optional number is preceded by a 0/1 presence flag. A null expandedWidth writes
        // only 0, while 320 writes 1 and then 320.
        if (expandedWidth == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(expandedWidth)
        }
        if (expandedHeight == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(expandedHeight)
        }
        // A nullable boolean takes up to two ints: null writes 0, false writes 1 then 0, and true
        // writes 1 then 1. All three states survive the round trip.
        if (scalable == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if((scalable)) 1 else 0)
        }
        if (maintainAspectRatio == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if((maintainAspectRatio)) 1 else 0)
        }
        // writeString accepts null, so these optional strings need no separate flag.
        out.writeString(minSuggestedDuration)
        out.writeString(apiFramework)
        out.writeString(adSlotId)
        if (pxratio == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeFloat(pxratio)
        }
        // writeParcelable records the concrete class before its contents, so the reader can
        // rebuild whichever resource type was stored.
        out.writeParcelable(resource, flags)
        out.writeString(nonLinearClickThrough)
        // Written as a count followed by each string. An empty list writes just 0.
        out.writeStringList(nonLinearClickTrackings)
        // adParameters is flattened into its value and xmlEncoded (as 1 or 0), placed behind a
        // presence flag rather than written as a parcelable.
        if (adParameters == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(adParameters.value)
            out.writeInt(if (adParameters.xmlEncoded) 1 else 0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<NonLinear> =NonLinearParcelCreator()
    }
}
