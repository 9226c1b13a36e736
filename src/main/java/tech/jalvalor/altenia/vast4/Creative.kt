/*
 * Models one creative of an ad: identifiers, an optional sequence number, universal ad IDs, at
 * most one each of linear, non-linear and companion content, creative extensions and an API
 * framework. Equality and hashing cover every field, including list contents. writeToParcel
 * flattens the whole tree into one Parcel, marking each optional object with a 0/1 flag and each
 * list with a count, and InLineAd.writeToParcel calls it once per creative.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.AdResponseCreator

class Creative internal constructor(
    val id: String?,
    val adId: String?,
    val sequence: Int?,
    val universalAdIds: List<UniversalAdId>,
    val linear: LinearAd?,
    val nonLinearAds: NonLinearAds?,
    val companionAds: CompanionAds?,
    val creativeExtensions: List<CreativeExtension>,
    val apiFramework: String?
) : Parcelable {

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (adId?.hashCode() ?: 0)
        result = 31 * result + (sequence?.hashCode() ?: 0)
        result = 31 * result + universalAdIds.hashCode()
        result = 31 * result + (linear?.hashCode() ?: 0)
        result = 31 * result + (nonLinearAds?.hashCode() ?: 0)
        result = 31 * result + (companionAds?.hashCode() ?: 0)
        result = 31 * result + creativeExtensions.hashCode()
        result = 31 * result + (apiFramework?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Creative) return false

        if (id != other.id) return false
        if (adId != other.adId) return false
        if (sequence != other.sequence) return false
        if (universalAdIds != other.universalAdIds) return false
        if (linear != other.linear) return false
        if (nonLinearAds != other.nonLinearAds) return false
        if (companionAds != other.companionAds) return false
        if (creativeExtensions != other.creativeExtensions) return false
        if (apiFramework != other.apiFramework) return false

        return true
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Creative> = AdResponseCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here is the wire format; any change has to be mirrored in the CREATOR's reader,
     * or every later field is read from the wrong position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(adId)
        // A nullable Int is written as a presence flag: 0 alone means absent, and 1 is followed by
        // the value, so sequence 3 writes 1 then 3.
        if (sequence == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(sequence)
        }
        // The count goes first so the reader knows how many registry/value string pairs follow; an
        // empty list writes just 0.
        out.writeInt(universalAdIds.size)
        for (universalAdId in universalAdIds) {
            out.writeString(universalAdId.idRegistry)
            out.writeString(universalAdId.idValue)
        }
        // Nested objects write their own fields in place only after a 1 flag; a null writes only
        // the 0.
        if (linear == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            linear.writeToParcel(out, flags)
        }
        if (nonLinearAds == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            nonLinearAds.writeToParcel(out, flags)
        }
        if (companionAds == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            companionAds.writeToParcel(out, flags)
        }
        out.writeInt(creativeExtensions.size)
        for (creativeExtension in creativeExtensions) {
            out.writeString(creativeExtension.type)
            out.writeString(creativeExtension.xmlData)
        }
        out.writeString(apiFramework)
    }

    override fun toString(): String {
        return "Creative(id=$id, adId=$adId, sequence=$sequence, universalAdIds=$universalAdIds, linear=$linear, nonLinearAds=$nonLinearAds, companionAds=$companionAds, creativeExtensions=$creativeExtensions, apiFramework=$apiFramework)"
    }
}
