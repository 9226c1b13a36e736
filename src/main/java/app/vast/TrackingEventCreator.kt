/*
 * A Parcelable.Creator that rebuilds an ExecutableResource from three strings read in order, so
 * the writer must write them in that same order. newArray returns a null-filled array.
 */
package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.ExecutableResource

class TrackingEventCreator : Parcelable.Creator<ExecutableResource> {
    override fun createFromParcel(parcel: Parcel): ExecutableResource {
        return ExecutableResource(parcel.readString(), parcel.readString(), parcel.readString())
    }

    override fun newArray(size: Int): Array<ExecutableResource?> {
        return arrayOfNulls(size)
    }

}
