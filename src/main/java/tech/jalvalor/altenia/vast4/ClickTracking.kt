package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ErrorPairParcelCreator

/**
 * Gives the URL to ping when the user clicks on a video ad. The URL may be customized for user or session-specific tracking using macros
 */
data class ClickTracking(

    /**
     *  An optional id value that can be used to uniquely identify the entity
     */
    val id: String?,

    /**
     * Gives the URL to ping when the user clicks on a video ad.
     */
    val url: String

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * id is written even when null, since writeString accepts null. The parcel therefore always
     * holds two strings, id and then url.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(url)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ClickTracking> =ErrorPairParcelCreator()
    }
}
