/*
 * Rebuilds an HtmlResource from a Parcel by reading a single string, and supplies null-filled
 * arrays for typed parcel arrays.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.HtmlResource

class StringParcelCreator : Parcelable.Creator<HtmlResource> {
    override fun createFromParcel(parcel: Parcel): HtmlResource {
        return HtmlResource(parcel.readString())
    }

    override fun newArray(size: Int): Array<HtmlResource?> {
        return arrayOfNulls(size)
    }
}
