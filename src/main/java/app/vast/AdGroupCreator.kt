package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.Companion
import tech.jalvalor.altenia.vast4.CompanionAds

class AdGroupCreator : Parcelable.Creator<CompanionAds> {
    /**
     * required must be a CreativeKind name. It is followed by a count and that many Companion
     * records.
     */
    override fun createFromParcel(parcel: Parcel): CompanionAds = CompanionAds(
        required = CreativeKind.valueOf(parcel.readString()!!),
        companions = parcel.readInt().let { size ->
            ArrayList<Companion>(size).apply { repeat(size) { add(Companion.CREATOR.createFromParcel(parcel)) } }
        },
    )

    override fun newArray(size: Int): Array<CompanionAds?> = arrayOfNulls(size)
}
