/*
 * A Parcelable.Creator that rebuilds an IFrame from a single string read from the parcel.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.IFrame

class ImpressionUrlCreator : Parcelable.Creator<IFrame> {
    override fun createFromParcel(parcel: Parcel): IFrame {
        return IFrame(parcel.readString())
    }

    override fun newArray(size: Int): Array<IFrame?> {
        return arrayOfNulls(size)
    }

}
