package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Html

/** CREATOR for [Html]. */
class DefaultRequest : Parcelable.Creator<Html> {
    override fun createFromParcel(parcel: Parcel): Html {
        // The html string is the whole parcel form.
        return Html(parcel.readString())
    }

    override fun newArray(size: Int): Array<Html?> = arrayOfNulls(size)
}
