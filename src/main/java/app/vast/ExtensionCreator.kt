/*
 * Rebuilds a ViewableImpression from a Parcel by reading the impression id and then three string
 * lists, in a fixed order that must match the order they were written.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ViewableImpression

class ExtensionCreator : Parcelable.Creator<ViewableImpression> {
    override fun createFromParcel(parcel: Parcel) = ViewableImpression(
        impressionId = parcel.readString(),
        viewableUrls = parcel.createStringArrayList(),
        notViewableUrls = parcel.createStringArrayList(),
        viewUndeterminedUrls = parcel.createStringArrayList(),
    )

    override fun newArray(size: Int) = arrayOfNulls<ViewableImpression>(size)
}
