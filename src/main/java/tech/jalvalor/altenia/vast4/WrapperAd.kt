/*
 * Writes a VAST Wrapper ad to a Parcel. The order is the ad system fields, serving id and tag URI,
 * then the list sections, the optional flags, the viewable-impression block, and the extensions
 * last. Each list is a count followed by its elements. Impressions, categories and extensions are
 * written inline as string pairs, while creatives, verifications and viewableImpression write
 * themselves. A reader must follow this exact order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.InterstitialAdRequest

/**
 * VAST Wrapper ad.
 */
data class WrapperAd(
    val adSystem: AdSystem,
    val adServingId: String,
    val vastAdTagUri: String,
    val impressions: List<Impression2>,
    val errorUrls: List<String>,
    val creatives: List<Creative>,
    val blockedAdCategories: List<BlockedAdCategory>,
    val adVerifications: List<Verification>,
    val allowMultipleAds: Boolean?,
    val followAdditionalWrappers: Boolean?,
    val viewableImpression: ViewableImpression?,
    val extensions: List<Extension>,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(adSystem.name)
        out.writeString(adSystem.version)
        out.writeString(adServingId)
        out.writeString(vastAdTagUri)
        // Each impression is written inline as id, then url, the same order
        // Impression2.writeToParcel uses.
        out.writeInt(impressions.size)
        for (impression in impressions) {
            out.writeString(impression.id)
            out.writeString(impression.url)
        }
        out.writeStringList(errorUrls)
        out.writeInt(creatives.size)
        for (creative in creatives) {
            creative.writeToParcel(out, flags)
        }
        out.writeInt(blockedAdCategories.size)
        for (category in blockedAdCategories) {
            out.writeString(category.authority)
            out.writeString(category.value)
        }
        out.writeInt(adVerifications.size)
        for (verification in adVerifications) {
            verification.writeToParcel(out, flags)
        }
        // A nullable Boolean takes up to two ints: null writes 0, false writes 1 then 0, and true
        // writes 1 then 1.
        allowMultipleAds.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(if (it) 1 else 0) }
        }
        followAdditionalWrappers.let {
            if (it == null) out.writeInt(0) else { out.writeInt(1); out.writeInt(if (it) 1 else 0) }
        }
        viewableImpression.let {
            // The nested object is written only after its 1 marker; also just orders that write
            // after writeInt.
            if (it == null) out.writeInt(0) else out.writeInt(1).also { _ -> it.writeToParcel(out, flags) }
        }
        out.writeInt(extensions.size)
        for (extension in extensions) {
            out.writeString(extension.type)
            out.writeString(extension.xmlData)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<WrapperAd> = InterstitialAdRequest()
    }
}
