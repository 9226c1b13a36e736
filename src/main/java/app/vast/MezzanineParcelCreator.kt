package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Mezzanine

/** CREATOR for [Mezzanine]. */
class MezzanineParcelCreator : Parcelable.Creator<Mezzanine> {
    /**
     * delivery is stored by name; fileSize is a flag followed by a long when present.
     */
    override fun createFromParcel(parcel: Parcel): Mezzanine = Mezzanine(
        id = parcel.readString(),
        delivery = DeliveryType.valueOf(parcel.readString()!!),
        type = parcel.readString(),
        width = parcel.readInt(),
        height = parcel.readInt(),
        codec = parcel.readString(),
        fileSize = if (parcel.readInt() == 0) null else parcel.readLong(),
        mediaType = parcel.readString(),
        url = parcel.readString(),
    )

    override fun newArray(size: Int): Array<Mezzanine?> = arrayOfNulls(size)
}
