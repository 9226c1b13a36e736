/*
 * Pairs a ViewableImpression with an integer sourceLayer as an extension. The parcel holds the
 * wrapped impression's own fields first and sourceLayer after them, so a reader must restore them
 * in that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ViewableImpressionCreator

/**
 * Wrapper around ViewableImpression.
 */
data class ViewableImpressionExtension(
    val viewableImpression: ViewableImpression,
    val sourceLayer: Int
) :
    AbstractExtension() {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        viewableImpression.writeToParcel(out, flags)
        out.writeInt(sourceLayer)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ViewableImpressionExtension> =ViewableImpressionCreator()
    }
}
