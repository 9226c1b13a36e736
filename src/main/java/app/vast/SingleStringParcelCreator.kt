/*
 * Rebuilds an IFrameResource from a parcel holding a single nullable url string.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.IFrameResource

/** CREATOR for [IFrameResource]. */
class SingleStringParcelCreator : Parcelable.Creator<IFrameResource> {
    override fun createFromParcel(parcel: Parcel): IFrameResource =
        IFrameResource(url = parcel.readString())

    /**
     * Returns an array of the requested size with every slot null.
     */
    override fun newArray(size: Int): Array<IFrameResource?> = arrayOfNulls(size)
}
