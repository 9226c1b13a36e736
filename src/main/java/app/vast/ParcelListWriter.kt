package app.vast

import android.os.Parcel

object ParcelListWriter {
    /** Writes the list size and hands the list back, so the caller writes each element after it. */
    fun <T> iterateWriting(list: List<T>, parcel: Parcel): List<T> {
        parcel.writeInt(list.size)
        return list
    }
}
