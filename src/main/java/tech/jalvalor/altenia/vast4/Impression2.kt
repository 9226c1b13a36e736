/*
 * Holds one impression URL with an optional id and writes them as two strings, id first. toString
 * prints the label Impression rather than the class name.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.KeyValueCreator

/**
 * Impression URL with an optional id.
 */
data class Impression2(val id: String?, val url: String) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    override fun toString(): String = "Impression(id=$id, url=$url)"

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Impression2> = KeyValueCreator()
    }
}
