package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.StaticResource2

class NameValueCreator2 : Parcelable.Creator<StaticResource2> {
    /**
     * Reads creativeType, then url; the writer must use this same order.
     */
    override fun createFromParcel(parcel: Parcel): StaticResource2 = StaticResource2(
        creativeType = parcel.readString(),
        url = parcel.readString(),
    )

    override fun newArray(size: Int): Array<StaticResource2?> = arrayOfNulls(size)
}
