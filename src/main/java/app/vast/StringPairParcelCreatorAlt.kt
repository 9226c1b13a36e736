package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.CreativeExtension

/** CREATOR for [CreativeExtension]. */
class StringPairParcelCreatorAlt : Parcelable.Creator<CreativeExtension> {
    /**
     * Read order mirrors the write order: type, then xmlData. Either may be null.
     */
    override fun createFromParcel(parcel: Parcel): CreativeExtension =
        CreativeExtension(
            type = parcel.readString(),
            xmlData = parcel.readString(),
        )

    override fun newArray(size: Int): Array<CreativeExtension?> = arrayOfNulls(size)
}
