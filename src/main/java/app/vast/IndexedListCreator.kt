/*
 * Rebuilds a PromotedVerification from a parcel: an int sourceLayer, then a count followed by that
 * many Verification records, each read in place by Verification.CREATOR.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.PromotedVerification
import tech.jalvalor.altenia.vast4.Verification

class IndexedListCreator : Parcelable.Creator<PromotedVerification> {
    /**
     * A count of 0 gives an empty verifications list, but the count must still be written.
     */
    override fun createFromParcel(parcel: Parcel): PromotedVerification = PromotedVerification(
        sourceLayer = parcel.readInt(),
        verifications = parcel.readInt().let { size ->
            ArrayList<Verification>(size).apply { repeat(size) { add(Verification.CREATOR.createFromParcel(parcel)) } }
        },
    )

    override fun newArray(size: Int): Array<PromotedVerification?> = arrayOfNulls(size)
}
