/*
 * Models an icon with its position, size, timing, text, three optional resource kinds, view
 * trackers and click data, and makes it Parcelable. equals compares all sixteen properties and
 * hashCode folds them with the multiply-by-31 scheme. writeToParcel lays out every property in
 * declaration order: a null non-string property becomes a single 0, a present pxratio or resource
 * gets a 1 followed by its data, and iconClicks writes itself. Reading back must follow that same
 * order and marker scheme.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ParcelIntWriter
import app.vast.VastCreativeParcelCreator

class Icon(
    val program: String?,
    val width: Int?,
    val height: Int?,
    val xPosition: String?,
    val yPosition: String?,
    val duration: String?,
    val offset: String?,
    val apiFramework: String?,
    val pxratio: Float?,
    val altText: String?,
    val hoverText: String?,
    val staticResource: StaticResource?,
    val iFrameResource: IFrameResource?,
    val htmlResource: HtmlResource?,
    val iconViewTracking: List<String>,
    val iconClicks: IconClicks?,
) : Parcelable {
    companion object {
        /**
         * CREATOR is the static factory the Android Parcelable contract looks up to rebuild an
         * Icon, and it must read fields in the order writeToParcel writes them.
         */
        @JvmField
        val CREATOR = VastCreativeParcelCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Icon) return false

        if (program != other.program) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (xPosition != other.xPosition) return false
        if (yPosition != other.yPosition) return false
        if (duration != other.duration) return false
        if (offset != other.offset) return false
        if (apiFramework != other.apiFramework) return false
        if (pxratio != other.pxratio) return false
        if (altText != other.altText) return false
        if (hoverText != other.hoverText) return false
        if (staticResource != other.staticResource) return false
        if (iFrameResource != other.iFrameResource) return false
        if (htmlResource != other.htmlResource) return false
        if (iconViewTracking != other.iconViewTracking) return false
        if (iconClicks != other.iconClicks) return false

        return true
    }

    /**
     * Worked example: a null program gives 0, then width 5 gives 31 * 0 + 5 = 5, then height 10
     * gives 31 * 5 + 10 = 165, and each later property folds in the same way, with null counting
     * as 0.
     */
    override fun hashCode(): Int {
        var result = program?.hashCode() ?: 0
        result = 31 * result + (width?.hashCode() ?: 0)
        result = 31 * result + (height?.hashCode() ?: 0)
        result = 31 * result + (xPosition?.hashCode() ?: 0)
        result = 31 * result + (yPosition?.hashCode() ?: 0)
        result = 31 * result + (duration?.hashCode() ?: 0)
        result = 31 * result + (offset?.hashCode() ?: 0)
        result = 31 * result + (apiFramework?.hashCode() ?: 0)
        result = 31 * result + (pxratio?.hashCode() ?: 0)
        result = 31 * result + (altText?.hashCode() ?: 0)
        result = 31 * result + (hoverText?.hashCode() ?: 0)
        result = 31 * result + (staticResource?.hashCode() ?: 0)
        // The iFrame and HTML resources contribute only their url and html strings here, while
        // equals compares the resource objects themselves.
        result = 31 * result + (iFrameResource?.url?.hashCode() ?: 0)
        result = 31 * result + (htmlResource?.html?.hashCode() ?: 0)
        // iconViewTracking is non-null, so its list hash is used directly, and an empty list
        // contributes 1.
        result = 31 * result + iconViewTracking.hashCode()
        result = 31 * result + (iconClicks?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Icon(" +
            "program=$program, " +
            "width=$width, " +
            "height=$height, " +
            "xPosition=$xPosition, " +
            "yPosition=$yPosition, " +
            "duration=$duration, " +
            "offset=$offset, " +
            "apiFramework=$apiFramework, " +
            "pxratio=$pxratio, " +
            "altText=$altText, " +
            "hoverText=$hoverText, " +
            "staticResource=$staticResource, " +
            "iFrameResource=$iFrameResource, " +
            "htmlResource=$htmlResource, " +
            "iconViewTracking=$iconViewTracking, " +
            "iconClicks=$iconClicks)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // writeString accepts null, so the nullable strings need no marker of their own.
        dest.writeString(program)
        // A null width is written as a lone 0; otherwise the marker 1 and the value go to
        // ParcelIntWriter.writeNullableInt.
        if (width == null) {
            dest.writeInt(0)
        } else {
            ParcelIntWriter.writeNullableInt(dest, 1, width)
        }
        if (height == null) {
            dest.writeInt(0)
        } else {
            ParcelIntWriter.writeNullableInt(dest, 1, height)
        }
        dest.writeString(xPosition)
        dest.writeString(yPosition)
        dest.writeString(duration)
        dest.writeString(offset)
        dest.writeString(apiFramework)
        // pxratio uses the same marker scheme inline: 0 when absent, or 1 then the float.
        if (pxratio == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeFloat(pxratio)
        }
        dest.writeString(altText)
        dest.writeString(hoverText)

        // staticResource
        if (staticResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            // The resource is flattened inline as creativeType then url, the same order
            // StaticResource.writeToParcel uses.
            dest.writeString(staticResource.creativeType)
            dest.writeString(staticResource.url)
        }

        // iFrameResource
        if (iFrameResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            // Only the url of the IFrameResource is written, after the 1 marker.
            dest.writeString(iFrameResource.url)
        }

        // htmlResource
        if (htmlResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            // Likewise only the html string of the HtmlResource follows its 1 marker.
            dest.writeString(htmlResource.html)
        }

        // The tracking list is non-null and written whole, with no presence marker.
        dest.writeStringList(iconViewTracking)

        // iconClicks
        if (iconClicks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // The nested IconClicks writes its own fields after the 1 marker, passing the same
            // flags along.
            iconClicks.writeToParcel(dest, flags)
        }
    }
}
