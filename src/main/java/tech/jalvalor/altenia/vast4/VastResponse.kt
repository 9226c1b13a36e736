/*
 * Represents a whole parsed response: an optional version, the ads in order and an optional error
 * URL. writeToParcel writes version, then the ad count and each VastAd through its own
 * writeToParcel, then the error URL. equals and hashCode use all three fields, and list equality
 * makes the order of the ads matter.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.VastDocumentCreator

class VastResponse(
    val version: String?,
    val ads: List<VastAd>,
    val vastErrorUrl: String?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(version)
        // The list is written as its size followed by each element.
        parcel.writeInt(ads.size)
        for (ad in ads) {
            ad.writeToParcel(parcel, flags)
        }
        // The error URL follows the last ad, so a reader must consume every ad before reaching it.
        parcel.writeString(vastErrorUrl)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VastResponse) return false

        if (version != other.version) return false
        if (ads != other.ads) return false
        if (vastErrorUrl != other.vastErrorUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        // For example, a null version, an empty ads list and a null URL give 31 * 0 + 1 = 1, then
        // 31 * 1 + 0 = 31.
        result = 31 * result + ads.hashCode()
        result = 31 * result + (vastErrorUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VastResponse(version=$version, ads=$ads, vastErrorUrl=$vastErrorUrl)"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VastResponse> = VastDocumentCreator()
    }
}
