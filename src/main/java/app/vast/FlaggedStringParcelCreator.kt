package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.JavaScriptResource

/** CREATOR for [JavaScriptResource]. */
class FlaggedStringParcelCreator : Parcelable.Creator<JavaScriptResource> {
    /**
     * The middle int becomes browserOptional, true when nonzero. The strings on either side,
     * apiFramework and url, stay nullable.
     */
    override fun createFromParcel(parcel: Parcel): JavaScriptResource =
        JavaScriptResource(
            apiFramework = parcel.readString(),
            browserOptional = parcel.readInt() != 0,
            url = parcel.readString(),
        )

    override fun newArray(size: Int): Array<JavaScriptResource?> = arrayOfNulls(size)
}
