/*
 * Pairs an event type with an optional offset and a URL. They are written as three strings: the
 * enum constant's name, then offset, then url. Companion writes each of its events through this
 * method.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.EventType
import app.vast.TypedPairCreator

data class TrackingEvent(val event: EventType, val offset: String?, val url: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(
        out: Parcel,
        flags: Int,
    ) {
        out.writeString(event.name)
        out.writeString(offset)
        out.writeString(url)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<TrackingEvent> = TypedPairCreator()
    }
}
