package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringParcelCreator

/**
 * Used for static HTML served within banner ads as a partner for IAB VAST 4.x
 * `HTMLResource`. Represents an HTML script includes the `<script>` tags.
 *
 * @constructor Creates an HTMLResource
 * @param html The static content
 */
class HtmlResource(val html: String) : Parcelable {

    override fun toString(): String {
        return "HtmlResource(html=$html)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality and hash depend only on the html text, so two instances with identical markup are
     * interchangeable.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is HtmlResource) {
            return false
        }

        if (html != other.html) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        return html.hashCode()
    }

    /**
     * This single string is the whole parcel form. Adding a field means the reader has to change
     * in step.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(html)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<HtmlResource> =StringParcelCreator()
    }
}
