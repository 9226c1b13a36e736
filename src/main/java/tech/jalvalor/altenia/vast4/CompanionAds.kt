/*
 * Groups companion creatives with their required setting. They are written as the enum constant's
 * name, then a count, then each Companion through its own writeToParcel, so a reader knows how
 * many follow.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.AdGroupCreator
import app.vast.CreativeKind

/** Companion ads container. */
data class CompanionAds(
    val required: CreativeKind,
    val companions: List<tech.jalvalor.altenia.vast4.Companion>,
) : Parcelable {
    override fun writeToParcel(
        out: Parcel,
        flags: Int,
    ) {
        out.writeString(required.name)
        out.writeInt(companions.size)
        for (companion in companions) {
            companion.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<CompanionAds> = AdGroupCreator()
    }
}
