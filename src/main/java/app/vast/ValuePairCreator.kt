package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Extension

class ValuePairCreator : Parcelable.Creator<Extension> {
    /**
     * Reads type, then data; the writer must use this same order.
     */
    override fun createFromParcel(parcel: Parcel): Extension = Extension(
        type = parcel.readString(),
        data = parcel.readString(),
    )

    override fun newArray(size: Int): Array<Extension?> = arrayOfNulls(size)
}
