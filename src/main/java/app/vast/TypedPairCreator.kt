package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.TrackingEvent

class TypedPairCreator : Parcelable.Creator<TrackingEvent> {
    /**
     * type must be a non-null EventType name, or reading throws; offset and uri follow.
     */
    override fun createFromParcel(parcel: Parcel): TrackingEvent = TrackingEvent(
        type = EventType.valueOf(parcel.readString()!!),
        offset = parcel.readString(),
        uri = parcel.readString(),
    )

    override fun newArray(size: Int): Array<TrackingEvent?> = arrayOfNulls(size)
}
