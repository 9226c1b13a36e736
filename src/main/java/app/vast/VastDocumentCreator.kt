package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.VastAd
import tech.jalvalor.altenia.vast4.VastResponse

class VastDocumentCreator : Parcelable.Creator<VastResponse> {
    /**
     * vastErrorUrl is read after the last ad, so the writer must put it there. A count of 0 gives an
     * empty ads list.
     */
    override fun createFromParcel(parcel: Parcel): VastResponse = VastResponse(
        version = parcel.readString(),
        ads = parcel.readInt().let { size ->
            ArrayList<VastAd>(size).apply { repeat(size) { add(VastAd.CREATOR.createFromParcel(parcel)) } }
        },
        vastErrorUrl = parcel.readString(),
    )

    override fun newArray(size: Int): Array<VastResponse?> = arrayOfNulls(size)
}
