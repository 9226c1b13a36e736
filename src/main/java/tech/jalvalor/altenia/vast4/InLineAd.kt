/*
 * Models a complete inline ad: ad system, title, serving ID, impressions, creatives, categories,
 * optional descriptive and pricing data, an optional expiry, error URLs, viewability data,
 * verifications and extensions. Equality and hashing fold in every field in declaration order.
 * writeToParcel serializes the whole ad, including each nested creative, into a single Parcel, and
 * the shared CREATOR has to read fields in exactly that order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.VastAdCreator

class InLineAd internal constructor(
    val adSystem: AdSystem,
    val adTitle: String,
    val adServingId: String,
    val impressions: List<Impression2>,
    val creatives: List<Creative>,
    val categories: List<AdCategory>,
    val description: String?,
    val advertiser: Advertiser?,
    val pricing: Pricing?,
    val survey: String?,
    val expires: Long?,
    val errorUrls: List<String>,
    val viewableImpression: ViewableImpression?,
    val adVerifications: List<Verification>,
    val extensions: List<Extension>,
) : Parcelable {

    /**
     * Each step multiplies the running value by 31 before adding the next field, so the same
     * values placed in different fields give different hashes; nullable fields add 0 when null.
     */
    override fun hashCode(): Int {
        var result = adSystem.hashCode()
        result = 31 * result + adTitle.hashCode()
        result = 31 * result + adServingId.hashCode()
        result = 31 * result + impressions.hashCode()
        result = 31 * result + creatives.hashCode()
        result = 31 * result + categories.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (advertiser?.hashCode() ?: 0)
        result = 31 * result + (pricing?.hashCode() ?: 0)
        result = 31 * result + (survey?.hashCode() ?: 0)
        result = 31 * result + (expires?.hashCode() ?: 0)
        result = 31 * result + errorUrls.hashCode()
        result = 31 * result + (viewableImpression?.hashCode() ?: 0)
        result = 31 * result + adVerifications.hashCode()
        result = 31 * result + extensions.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InLineAd) return false

        if (adSystem != other.adSystem) return false
        if (adTitle != other.adTitle) return false
        if (adServingId != other.adServingId) return false
        if (impressions != other.impressions) return false
        if (creatives != other.creatives) return false
        if (categories != other.categories) return false
        if (description != other.description) return false
        if (advertiser != other.advertiser) return false
        if (pricing != other.pricing) return false
        if (survey != other.survey) return false
        if (expires != other.expires) return false
        if (errorUrls != other.errorUrls) return false
        if (viewableImpression != other.viewableImpression) return false
        if (adVerifications != other.adVerifications) return false
        if (extensions != other.extensions) return false

        return true
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InLineAd> = VastAdCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Simple nested values such as the ad system, impressions, categories, advertiser and
     * extensions are flattened here field by field, while Creative, Pricing, ViewableImpression
     * and Verification write themselves.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(adSystem.name)
        out.writeString(adSystem.version)
        out.writeString(adTitle)
        out.writeString(adServingId)
        // Each list is prefixed with its size so the reader can loop that many times; two
        // impressions write 2, then id and url for each.
        out.writeInt(impressions.size)
        for (impression in impressions) {
            out.writeString(impression.id)
            out.writeString(impression.url)
        }
        out.writeInt(creatives.size)
        for (creative in creatives) {
            creative.writeToParcel(out, flags)
        }
        out.writeInt(categories.size)
        for (category in categories) {
            out.writeString(category.authority)
            out.writeString(category.value)
        }
        out.writeString(description)
        // Optional objects use a presence int: 0 alone for null, or 1 followed by the object's
        // fields.
        if (advertiser == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeString(advertiser.name)
            out.writeString(advertiser.id)
        }
        if (pricing == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            pricing.writeToParcel(out, flags)
        }
        out.writeString(survey)
        // expires uses the same flag scheme with a Long payload, so expires 60 writes int 1 then
        // long 60, while null writes only 0.
        if (expires == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(expires)
        }
        // errorUrls is a plain string list, so Parcel's own writeStringList records the count and
        // the strings without a manual loop.
        out.writeStringList(errorUrls)
        if (viewableImpression == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            viewableImpression.writeToParcel(out, flags)
        }
        // Each Verification writes its own layout after the count, so the reader has to use the
        // matching creator for every element.
        out.writeInt(adVerifications.size)
        for (adVerification in adVerifications) {
            adVerification.writeToParcel(out, flags)
        }
        out.writeInt(extensions.size)
        for (extension in extensions) {
            out.writeString(extension.type)
            out.writeString(extension.xmlData)
        }
    }

    override fun toString(): String {
        return "InLineAd(adSystem=$adSystem, adTitle=$adTitle, adServingId=$adServingId, impressions=$impressions, creatives=$creatives, categories=$categories, description=$description, advertiser=$advertiser, pricing=$pricing, survey=$survey, expires=$expires, errorUrls=$errorUrls, viewableImpression=$viewableImpression, adVerifications=$adVerifications, extensions=$extensions)"
    }
}
