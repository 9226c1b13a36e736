package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.TripleStringParcelCreator

/**
 * This element specifies details of closed captioning files and relevant attributes as a partner for IAB VAST 4.x
 * `ClosedCaptionFile`.
 */
class ClosedCaptionFile(
    /**
     * Type of closed caption file listed. Current possible values are 608 (Line 21 Data Services), 708 (DTVCC
     * Transport), SAMI, or TTM L (TTML).
     */
    val type: String?,

    /**
     * The string must be a valid IETF BCP 47 language representation.
     */
    val language: String?,

    /**
     * The URL of the closed caption file.
     */
    val url: String
) : Parcelable {

    override fun toString(): String {
        return "ClosedCaptionFile(type=$type, language=$language, url=$url)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is ClosedCaptionFile) {
            return false
        }

        if (type != other.type) {
            return false
        }

        if (language != other.language) {
            return false
        }

        if (url != other.url) {
            return false
        }

        return true
    }

    /**
     * A null type or language hashes as 0. The 31 multiplier keeps field position significant, so
     * the same strings placed in swapped fields generally hash differently.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (language?.hashCode() ?: 0)
        result = 31 * result + url.hashCode()
        return result
    }

    /**
     * Three strings go out in a fixed order: type, language, url. Nulls are written as such, so
     * the reader must take exactly three strings back in this order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type)
        out.writeString(language)
        out.writeString(url)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ClosedCaptionFile> =TripleStringParcelCreator()
    }
}
