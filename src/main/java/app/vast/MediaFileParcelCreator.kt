package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.MediaFile

/** CREATOR for [MediaFile]. */
class MediaFileParcelCreator : Parcelable.Creator<MediaFile> {
    /**
     * Read order mirrors the writer; each nullable number or Boolean is a flag followed by the
     * value only when the flag is non-zero.
     */
    override fun createFromParcel(parcel: Parcel): MediaFile = MediaFile(
        id = parcel.readString(),
        delivery = DeliveryType.valueOf(parcel.readString()!!),
        type = parcel.readString(),
        width = parcel.readInt(),
        height = parcel.readInt(),
        codec = parcel.readString(),
        bitrate = if (parcel.readInt() == 0) null else parcel.readInt(),
        minBitrate = if (parcel.readInt() == 0) null else parcel.readInt(),
        maxBitrate = if (parcel.readInt() == 0) null else parcel.readInt(),
        scalable = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        maintainAspectRatio = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        fileSize = if (parcel.readInt() == 0) null else parcel.readLong(),
        mediaType = parcel.readString(),
        apiFramework = parcel.readString(),
        url = parcel.readString(),
    )

    override fun newArray(size: Int): Array<MediaFile?> = arrayOfNulls(size)
}
