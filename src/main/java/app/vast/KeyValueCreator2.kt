/*
 * Rebuilds a ClickThrough from two strings read one after another from a parcel.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ClickThrough

class KeyValueCreator2(
) : Parcelable.Creator<ClickThrough> {

    override fun createFromParcel(parcel: Parcel): ClickThrough {
        // The first string read becomes the first argument, so the two reads must stay in this
        // order.
        return ClickThrough(
            parcel.readString(),
            parcel.readString(),
        )
    }

    override fun newArray(size: Int): Array<ClickThrough?> = arrayOfNulls(size)
}
