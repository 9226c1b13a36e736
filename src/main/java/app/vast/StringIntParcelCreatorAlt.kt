package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdTitle

/** CREATOR for [AdTitle]. */
class StringIntParcelCreatorAlt : Parcelable.Creator<AdTitle> {
    /**
     * title is read before sourceLayer. sourceLayer is a plain int with no null marker.
     */
    override fun createFromParcel(parcel: Parcel): AdTitle =
        AdTitle(
            title = parcel.readString(),
            sourceLayer = parcel.readInt(),
        )

    override fun newArray(size: Int): Array<AdTitle?> = arrayOfNulls(size)
}
