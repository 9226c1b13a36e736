package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.SingleStringParcelCreator

/**
 * IFrame containing a static resource used with companion ads or non-linear ads as a partner for IAB VAST 4.x
 * `IFrameResource`.
 *
 * @constructor Creates an IFrameResource
 * @param url The URL of the HTML document
 */
class IFrameResource(val url: String) : Parcelable {

    override fun toString(): String {
        return "IFrameResource(url=$url)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Identity rests on the url alone, matching hashCode, so two instances pointing at the same
     * document are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is IFrameResource) {
            return false
        }

        if (url != other.url) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }

    /**
     * The url is the only value written. Any new field needs the reader updated in step.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<IFrameResource> =SingleStringParcelCreator()
    }
}
