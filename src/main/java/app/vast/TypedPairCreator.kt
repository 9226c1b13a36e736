package app.vast

import android.os.Parcel
import android.os.Parcelable
import tech.jalvalor.altenia.vast4.TrackingEvent

class TypedPairCreator : Parcelable.Creator<TrackingEvent> {
    /**
     * event must be a non-null EventType name, or reading throws; offset and url follow.
     */
    override fun createFromParcel(parcel: Parcel): TrackingEvent = TrackingEvent(
        event = EventType.valueOf(parcel.readString()!!),
        offset = parcel.readString(),
        url = parcel.readString(),
    )

    override fun newArray(size: Int): Array<TrackingEvent?> = arrayOfNulls(size)
}
