/*
 * Rebuilds BlockedCategoriesExtension objects from a Parcel and hands each category record to
 * BlockedAdCategory.CREATOR, so the field order must match the written form. For example, a count
 * of 2 reads two category records before sourceLayer, and a count of 0 gives an empty list. A
 * negative count makes the ArrayList constructor throw.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.BlockedAdCategory
import tech.jalvalor.altenia.vast4.BlockedCategoriesExtension

/** CREATOR for [BlockedCategoriesExtension]. */
class BlockedCategoriesParcelCreator : Parcelable.Creator<BlockedCategoriesExtension> {
    /**
     * Reads a count and that many BlockedAdCategory records, then sourceLayer.
     */
    override fun createFromParcel(parcel: Parcel): BlockedCategoriesExtension = BlockedCategoriesExtension(
        categories = parcel.readInt().let { size ->
            ArrayList<BlockedAdCategory>(size).apply { repeat(size) { add(BlockedAdCategory.CREATOR.createFromParcel(parcel)) } }
        },
        sourceLayer = parcel.readInt(),
    )

    /**
     * Returns an all-null array of the requested size.
     */
    override fun newArray(size: Int): Array<BlockedCategoriesExtension?> = arrayOfNulls(size)
}
