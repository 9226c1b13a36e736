package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.HtmlResource
import tech.jalvalor.altenia.vast4.IFrameResource
import tech.jalvalor.altenia.vast4.IconClickFallbackImage
import tech.jalvalor.altenia.vast4.StaticResource

/** CREATOR for [IconClickFallbackImage]. */
class IconClickFallbackImageCreator : Parcelable.Creator<IconClickFallbackImage> {
    /**
     * width and height are a flag and value each, altText a string, and each resource a flag
     * followed by its fields.
     */
    override fun createFromParcel(parcel: Parcel): IconClickFallbackImage =
        IconClickFallbackImage(
            width = if (parcel.readInt() != 0) parcel.readInt() else null,
            height = if (parcel.readInt() != 0) parcel.readInt() else null,
            altText = parcel.readString(),
            staticResource = if (parcel.readInt() != 0) StaticResource.CREATOR.createFromParcel(parcel) else null,
            iFrameResource = if (parcel.readInt() != 0) IFrameResource.CREATOR.createFromParcel(parcel) else null,
            htmlResource = if (parcel.readInt() != 0) HtmlResource.CREATOR.createFromParcel(parcel) else null,
        )

    override fun newArray(size: Int): Array<IconClickFallbackImage?> = arrayOfNulls(size)
}
