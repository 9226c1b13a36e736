package app.vast

import android.os.Parcel

object ParcelIntWriter {
    /** Writes the presence flag and then the value, the layout readers take as flag, value. */
    fun writeNullableInt(parcel: Parcel, flag: Int, value: Int) {
        parcel.writeInt(flag)
        parcel.writeInt(value)
    }
}
