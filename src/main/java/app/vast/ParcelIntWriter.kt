package app.vast

import android.os.Parcel

object ParcelIntWriter {
    /** Writes the presence flag and then, when present, the value, the layout readers take as flag, value. */
    fun writeNullableInt(parcel: Parcel, flag: Int, value: Int) {
        parcel.writeInt(flag)
        if (flag != 0) parcel.writeInt(value)
    }
}
