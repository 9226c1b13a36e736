/*
 * Rebuilds an InLineAd from a parcel by reading every field in one fixed sequence. Nested objects
 * are read through their own CREATORs, and plain strings are read directly. Five lists are stored
 * as a count followed by their elements, and optional values are guarded by a presence int. Each
 * read consumes bytes from the parcel's current position, so this order must match the writer's
 * order exactly, and any swap shifts every later read. Only createFromParcel touches the parcel,
 * and the finished lists go straight to the InLineAd constructor.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.AdCategory
import tech.jalvalor.altenia.vast4.AdSystem
import tech.jalvalor.altenia.vast4.Advertiser
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.Extension
import tech.jalvalor.altenia.vast4.Impression2
import tech.jalvalor.altenia.vast4.InLineAd
import tech.jalvalor.altenia.vast4.Pricing
import tech.jalvalor.altenia.vast4.Verification
import tech.jalvalor.altenia.vast4.ViewableImpression

class VastAdCreator : Parcelable.Creator<InLineAd> {

    override fun createFromParcel(parcel: Parcel): InLineAd {
        val adSystem = AdSystem.CREATOR.createFromParcel(parcel)
        val id = parcel.readString()
        val adTitle = parcel.readString()

        // Each list is stored as its size followed by its elements.
        val size1 = parcel.readInt()
        // The count becomes the initial capacity, so a negative count makes the ArrayList
        // constructor throw IllegalArgumentException.
        val impressions = ArrayList<Impression2>(size1)
        var i1 = 0
        while (i1 != size1) {
            // The loop keeps the index returned by addFromParcel and ends only when it equals
            // size1, so a size of zero reads no elements.
            i1 = ParcelListReader.addFromParcel(Impression2.CREATOR, parcel, impressions, i1, 1)
        }

        val size2 = parcel.readInt()
        val creatives = ArrayList<Creative>(size2)
        var i2 = 0
        while (i2 != size2) {
            i2 = ParcelListReader.addFromParcel(Creative.CREATOR, parcel, creatives, i2, 1)
        }

        val size3 = parcel.readInt()
        val categories = ArrayList<AdCategory>(size3)
        var i3 = 0
        while (i3 != size3) {
            i3 = ParcelListReader.addFromParcel(AdCategory.CREATOR, parcel, categories, i3, 1)
        }

        val description = parcel.readString()

        // A zero int marks an absent Advertiser, and any other value means its fields follow.
        val advertiser = if (parcel.readInt() == 0) null else Advertiser.CREATOR.createFromParcel(parcel)
        val pricing = if (parcel.readInt() == 0) null else Pricing.CREATOR.createFromParcel(parcel)
        val survey = parcel.readString()
        // expires uses the same presence flag followed by a long: a flag of 0 gives null and reads
        // nothing more, while a flag of 1 reads the long.
        val expires = if (parcel.readInt() == 0) null else parcel.readLong()
        val errors = parcel.createStringArrayList()

        val viewableImpression = if (parcel.readInt() == 0) null else ViewableImpression.CREATOR.createFromParcel(parcel)

        val size4 = parcel.readInt()
        val adVerifications = ArrayList<Verification>(size4)
        var i4 = 0
        while (i4 != size4) {
            i4 = ParcelListReader.addFromParcel(Verification.CREATOR, parcel, adVerifications, i4, 1)
        }

        val size5 = parcel.readInt()
        val extensions = ArrayList<Extension>(size5)
        var i5 = 0
        while (i5 != size5) {
            i5 = ParcelListReader.addFromParcel(Extension.CREATOR, parcel, extensions, i5, 1)
        }

        return InLineAd(
            adSystem,
            id,
            adTitle,
            impressions,
            creatives,
            categories,
            description,
            advertiser,
            pricing,
            survey,
            expires,
            errors,
            viewableImpression,
            adVerifications,
            extensions,
        )
    }

    override fun newArray(size: Int): Array<InLineAd?> = arrayOfNulls(size)
}
