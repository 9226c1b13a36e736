/*
 * Rebuilds a Creative from a Parcel by reading its fields back in one fixed order: two strings, an
 * optional sequence number, a counted list of UniversalAdId entries, three optional nested parts,
 * a counted list of CreativeExtension entries and a final string. An int flag comes before each
 * optional value, where zero means absent, and an int count comes before each list. Nested objects
 * are read through their own CREATOR objects, so this order must match the order the parcel was
 * written in, or every later field is misread.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList
import tech.jalvalor.altenia.vast4.CompanionAds
import tech.jalvalor.altenia.vast4.Creative
import tech.jalvalor.altenia.vast4.CreativeExtension
import tech.jalvalor.altenia.vast4.LinearAd
import tech.jalvalor.altenia.vast4.NonLinearAds
import tech.jalvalor.altenia.vast4.UniversalAdId

class AdResponseCreator : Parcelable.Creator<Creative> {
    override fun createFromParcel(parcel: Parcel): Creative {
        val id = parcel.readString()
        val adId = parcel.readString()
        // A flag of 0 gives null and consumes one int; any other flag is followed by the value, so
        // ints 1 then 3 give sequence 3.
        val sequence = if (parcel.readInt() == 0) null else parcel.readInt()
        val universalAdIdCount = parcel.readInt()
        // A negative count makes the ArrayList constructor throw.
        val universalAdIds = ArrayList<UniversalAdId>(universalAdIdCount)
        var i = 0
        // Loops until the index returned by ParcelListReader.addFromParcel equals the count.
        while (i != universalAdIdCount) {
            i = ParcelListReader.addFromParcel(UniversalAdId.CREATOR, parcel, universalAdIds, i, 1)
        }
        val linearAd = if (parcel.readInt() == 0) null else LinearAd.CREATOR.createFromParcel(parcel)
        val nonLinearAds = if (parcel.readInt() == 0) null else NonLinearAds.CREATOR.createFromParcel(parcel)
        val companionAds = if (parcel.readInt() == 0) null else CompanionAds.CREATOR.createFromParcel(parcel)
        val extensionCount = parcel.readInt()
        val extensions = ArrayList<CreativeExtension>(extensionCount)
        var j = 0
        while (j != extensionCount) {
            j = ParcelListReader.addFromParcel(CreativeExtension.CREATOR, parcel, extensions, j, 1)
        }
        val apiFramework = parcel.readString()
        return Creative(
            id = id,
            adId = adId,
            sequence = sequence,
            universalAdIds = universalAdIds,
            linear = linearAd,
            nonLinearAds = nonLinearAds,
            companionAds = companionAds,
            creativeExtensions = extensions,
            apiFramework = apiFramework
        )
    }

    override fun newArray(size: Int): Array<Creative?> {
        return arrayOfNulls(size)
    }
}
