package app.vast

import android.os.Parcel
import android.os.Parcelable

object ParcelListReader {
    /** Reads one element with [creator], adds it to [list] and returns the next index. */
    fun <T> addFromParcel(
        creator: Parcelable.Creator<T>,
        parcel: Parcel,
        list: MutableList<T>,
        index: Int,
        step: Int,
    ): Int {
        list.add(creator.createFromParcel(parcel))
        return index + step
    }
}
