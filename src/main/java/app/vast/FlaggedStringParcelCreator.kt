package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.JavaScriptResource

/** CREATOR for [JavaScriptResource]. */
class FlaggedStringParcelCreator : Parcelable.Creator<JavaScriptResource> {
    /**
     * The middle int becomes apiFramework, true when nonzero. The strings on either side stay
     * nullable.
     */
    override fun createFromParcel(parcel: Parcel): JavaScriptResource =
        JavaScriptResource(
            url = parcel.readString(),
            apiFramework = parcel.readInt() != 0,
            browserOptional = parcel.readString(),
        )

    override fun newArray(size: Int): Array<JavaScriptResource?> = arrayOfNulls(size)
}
