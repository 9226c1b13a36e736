/*
 * Rebuilds an Icon from a parcel, where each optional number and nested resource is preceded by a
 * presence int.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.HtmlResource
import tech.jalvalor.altenia.vast4.IFrameResource
import tech.jalvalor.altenia.vast4.Icon
import tech.jalvalor.altenia.vast4.IconClicks
import tech.jalvalor.altenia.vast4.StaticResource

/** CREATOR for [Icon]. */
class VastCreativeParcelCreator : Parcelable.Creator<Icon> {
    /**
     * For width, height, pxratio and each nested resource, a nonzero int means the value follows,
     * while 0 means null and nothing more is read for that field. For example, ints 1, 300, 0 give
     * width 300 and height null. iconViewTracking is read as one string list.
     */
    override fun createFromParcel(parcel: Parcel): Icon =
        Icon(
            program = parcel.readString(),
            width = if (parcel.readInt() != 0) parcel.readInt() else null,
            height = if (parcel.readInt() != 0) parcel.readInt() else null,
            xPosition = parcel.readString(),
            yPosition = parcel.readString(),
            duration = parcel.readString(),
            offset = parcel.readString(),
            apiFramework = parcel.readString(),
            pxratio = if (parcel.readInt() != 0) parcel.readFloat() else null,
            altText = parcel.readString(),
            hoverText = parcel.readString(),
            staticResource = if (parcel.readInt() != 0) StaticResource.CREATOR.createFromParcel(parcel) else null,
            iFrameResource = if (parcel.readInt() != 0) IFrameResource.CREATOR.createFromParcel(parcel) else null,
            htmlResource = if (parcel.readInt() != 0) HtmlResource.CREATOR.createFromParcel(parcel) else null,
            iconViewTracking = parcel.createStringArrayList(),
            iconClicks = if (parcel.readInt() != 0) IconClicks.CREATOR.createFromParcel(parcel) else null,
        )

    /**
     * Array slots start as null.
     */
    override fun newArray(size: Int): Array<Icon?> = arrayOfNulls(size)
}
