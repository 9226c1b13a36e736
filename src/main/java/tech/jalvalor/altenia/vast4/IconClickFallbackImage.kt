/*
 * Models a fallback image for icon clicks, with optional size, alt text and three optional
 * resource kinds, plus value equality and a Parcel form. Its writeToParcel uses the same layout as
 * the matching part of Icon: 0 for a null width, height or resource, 1 before a present resource,
 * and strings written directly since they may be null. IconClicks writes a list of these by
 * calling writeToParcel on each one.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.IconClickFallbackImageCreator
import app.vast.ParcelIntWriter

class IconClickFallbackImage(
    val width: Int?,
    val height: Int?,
    val altText: String?,
    val staticResource: StaticResource?,
    val iFrameResource: IFrameResource?,
    val htmlResource: HtmlResource?,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = IconClickFallbackImageCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IconClickFallbackImage) return false

        if (width != other.width) return false
        if (height != other.height) return false
        if (altText != other.altText) return false
        if (staticResource != other.staticResource) return false
        if (iFrameResource != other.iFrameResource) return false
        if (htmlResource != other.htmlResource) return false

        return true
    }

    /**
     * Worked example: width 100 and height null give 31 * 100 + 0 = 3100 before altText is folded
     * in, and the resources add their url or html hash rather than their own.
     */
    override fun hashCode(): Int {
        var result = width?.hashCode() ?: 0
        result = 31 * result + (height?.hashCode() ?: 0)
        result = 31 * result + (altText?.hashCode() ?: 0)
        result = 31 * result + (staticResource?.hashCode() ?: 0)
        result = 31 * result + (iFrameResource?.url?.hashCode() ?: 0)
        result = 31 * result + (htmlResource?.html?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "IconClickFallbackImage(" +
            "width=$width, " +
            "height=$height, " +
            "altText=$altText, " +
            "staticResource=$staticResource, " +
            "iFrameResource=$iFrameResource, " +
            "htmlResource=$htmlResource)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        // A present width goes to ParcelIntWriter.writeNullableInt with marker 1, and a null one
        // is a single 0.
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
        dest.writeString(altText)

        // staticResource
        if (staticResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            // StaticResource is flattened as creativeType then url, matching
            // StaticResource.writeToParcel.
            dest.writeString(staticResource.creativeType)
            dest.writeString(staticResource.url)
        }

        // iFrameResource
        if (iFrameResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeString(iFrameResource.url)
        }

        // htmlResource
        if (htmlResource == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)

            dest.writeString(htmlResource.html)
        }
    }
}
