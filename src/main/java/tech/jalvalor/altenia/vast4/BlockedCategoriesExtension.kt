/*
 * Carries a list of blocked ad categories plus a source layer, and serialises them as a counted
 * list followed by the layer.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.BlockedCategoriesParcelCreator

data class BlockedCategoriesExtension(
    val categories: List<BlockedAdCategory>,
    val sourceLayer: Int
) : AbstractExtension() {
    override fun writeToParcel(out: Parcel, flags: Int) {
        // Size first, then each category's fields
        out.writeInt(categories.size)
        for (category in categories) {
            out.writeString(category.authority)
            out.writeString(category.value)
        }

        // The layer is written last, after every category; with two categories the stream is int
        // 2, four strings, then this int.
        out.writeInt(sourceLayer)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BlockedCategoriesExtension> = BlockedCategoriesParcelCreator()
    }
}
