/*
 * Rebuilds a ViewableImpressionExtension from a Parcel. The nested ViewableImpression is read
 * first through its own CREATOR, then an int that becomes the constructor's second argument, so
 * the parcel must hold them in that order.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ViewableImpression
import tech.jalvalor.altenia.vast4.ViewableImpressionExtension

class ViewableImpressionCreator : Parcelable.Creator<ViewableImpressionExtension> {

    override fun createFromParcel(parcel: Parcel): ViewableImpressionExtension {
        return ViewableImpressionExtension(
            ViewableImpression.CREATOR.createFromParcel(parcel),
            parcel.readInt()
        )
    }

    override fun newArray(size: Int): Array<ViewableImpressionExtension?> {
        return arrayOfNulls(size)
    }
}
