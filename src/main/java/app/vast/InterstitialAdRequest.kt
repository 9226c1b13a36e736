/*
 * Rebuilds a WrapperAd from a parcel in one fixed field order, which the writer must match
 * exactly. Each list is a count followed by that many records, read by the element type's CREATOR
 * from the parcel's current position. Each nullable value is preceded by an int flag: 0 means null
 * and nothing more is read for it. A wrong count or order shifts every field read after it.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdSystem
import tech.jalvalor.altenia.vast4.BlockedAdCategory
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Extension
import tech.jalvalor.altenia.vast4.Impression2
import tech.jalvalor.altenia.vast4.Verification
import tech.jalvalor.altenia.vast4.ViewableImpression
import tech.jalvalor.altenia.vast4.WrapperAd

class InterstitialAdRequest : Parcelable.Creator<WrapperAd> {
    /**
     * adSystem is read without a presence flag, so the writer must always write one. Each optional
     * boolean is a flag and then an int: flag 1 followed by 0 gives false, and flag 0 gives null.
     * errorUrls comes from createStringArrayList rather than a count and record loop.
     */
    override fun createFromParcel(parcel: Parcel): WrapperAd = WrapperAd(
        adSystem = AdSystem.CREATOR.createFromParcel(parcel),
        adServingId = parcel.readString(),
        vastAdTagUri = parcel.readString(),
        impressions = parcel.readInt().let { size ->
            ArrayList<Impression2>(size).apply { repeat(size) { add(Impression2.CREATOR.createFromParcel(parcel)) } }
        },
        errorUrls = parcel.createStringArrayList(),
        creatives = parcel.readInt().let { size ->
            ArrayList<Creative>(size).apply { repeat(size) { add(Creative.CREATOR.createFromParcel(parcel)) } }
        },
        blockedAdCategories = parcel.readInt().let { size ->
            ArrayList<BlockedAdCategory>(size).apply { repeat(size) { add(BlockedAdCategory.CREATOR.createFromParcel(parcel)) } }
        },
        adVerifications = parcel.readInt().let { size ->
            ArrayList<Verification>(size).apply { repeat(size) { add(Verification.CREATOR.createFromParcel(parcel)) } }
        },
        allowMultipleAds = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        followAdditionalWrappers = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        viewableImpression = if (parcel.readInt() == 0) null else ViewableImpression.CREATOR.createFromParcel(parcel),
        extensions = parcel.readInt().let { size ->
            ArrayList<Extension>(size).apply { repeat(size) { add(Extension.CREATOR.createFromParcel(parcel)) } }
        },
    )

    override fun newArray(size: Int): Array<WrapperAd?> = arrayOfNulls(size)
}
