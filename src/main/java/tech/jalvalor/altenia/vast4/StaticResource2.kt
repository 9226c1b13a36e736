/*
 * A CreativeResource holding a static resource URL and an optional creative type. writeToParcel
 * writes creativeType, then url, as plain strings with no presence marker. toString labels it
 * Static.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.NameValueCreator2

/** Static resource URL with an optional creative type. */
data class StaticResource2(val creativeType: String?, val url: String) : CreativeResource() {
    override fun writeToParcel(
        out: Parcel,
        flags: Int,
    ) {
        out.writeString(creativeType)
        out.writeString(url)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Static(creativeType=$creativeType, url=$url)"

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<StaticResource2> = NameValueCreator2()
    }
}
