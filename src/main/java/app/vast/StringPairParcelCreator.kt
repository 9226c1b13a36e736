package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.UniversalAdId

/** CREATOR for [UniversalAdId]. */
class StringPairParcelCreator : Parcelable.Creator<UniversalAdId> {
    /**
     * Reads fields in the order they were written: idRegistry, then idValue. Either may be null.
     */
    override fun createFromParcel(parcel: Parcel): UniversalAdId =
        UniversalAdId(
            idRegistry = parcel.readString(),
            idValue = parcel.readString(),
        )

    override fun newArray(size: Int): Array<UniversalAdId?> = arrayOfNulls(size)
}
