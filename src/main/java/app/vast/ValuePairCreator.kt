package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Extension

class ValuePairCreator : Parcelable.Creator<Extension> {
    /**
     * Reads type, then xmlData; the writer must use this same order.
     */
    override fun createFromParcel(parcel: Parcel): Extension = Extension(
        type = parcel.readString(),
        xmlData = parcel.readString(),
    )

    override fun newArray(size: Int): Array<Extension?> = arrayOfNulls(size)
}
