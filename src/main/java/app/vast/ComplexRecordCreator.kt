package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.InLineAd
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.WrapperAd

class ComplexRecordCreator : Parcelable.Creator<VastAd> {
    /**
     * sequence and conditionalAd are each preceded by a presence flag. adType must be an
     * AdType name. inline and wrapper are flagged independently, so both or neither may come
     * back.
     */
    override fun createFromParcel(parcel: Parcel): VastAd = VastAd(
        id = parcel.readString(),
        sequence = if (parcel.readInt() == 0) null else parcel.readInt(),
        adType = AdType.valueOf(parcel.readString()!!),
        conditionalAd = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        inline = if (parcel.readInt() == 0) null else InLineAd.CREATOR.createFromParcel(parcel),
        wrapper = if (parcel.readInt() == 0) null else WrapperAd.CREATOR.createFromParcel(parcel),
    )

    override fun newArray(size: Int): Array<VastAd?> = arrayOfNulls(size)
}
