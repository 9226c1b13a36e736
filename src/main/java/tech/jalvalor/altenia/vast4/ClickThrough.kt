package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.KeyValueCreator2

/** The URL opened when the user clicks a video ad, with an optional id. */
data class ClickThrough(
    val id: String?,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // id, then url; KeyValueCreator2 reads them in this order.
        out.writeString(this.id)
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClickThrough> = KeyValueCreator2()
    }
}
