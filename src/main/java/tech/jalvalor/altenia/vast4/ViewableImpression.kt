/*
 * Holds an optional impression id and three URL lists for the viewable, not-viewable and
 * undetermined outcomes, with value equality and a Parcel form. Parceling writes the id string,
 * which may be null, then the three lists whole in declaration order.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.ExtensionCreator

class ViewableImpression(
    val impressionId: String?,
    val viewableUrls: List<String>,
    val notViewableUrls: List<String>,
    val viewUndeterminedUrls: List<String>,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = ExtensionCreator()
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ViewableImpression) return false

        if (impressionId != other.impressionId) return false
        if (viewableUrls != other.viewableUrls) return false
        if (notViewableUrls != other.notViewableUrls) return false
        if (viewUndeterminedUrls != other.viewUndeterminedUrls) return false

        return true
    }

    override fun hashCode(): Int {
        // Example: a null id and three empty lists give 1, then 32, then 31 * 32 + 1 = 993.
        var result = impressionId?.hashCode() ?: 0
        result = 31 * result + viewableUrls.hashCode()
        result = 31 * result + notViewableUrls.hashCode()
        result = 31 * result + viewUndeterminedUrls.hashCode()
        return result
    }

    override fun toString(): String {
        // The text form labels impressionId as id.
        return "ViewableImpression(" +
            "id=$impressionId, " +
            "viewableUrls=$viewableUrls, " +
            "notViewableUrls=$notViewableUrls, " +
            "viewUndeterminedUrls=$viewUndeterminedUrls)"
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int,
    ) {
        dest.writeString(impressionId)
        // The lists are non-null and carry no presence marker, and their order here fixes the
        // order a reader must use.
        dest.writeStringList(viewableUrls)
        dest.writeStringList(notViewableUrls)
        dest.writeStringList(viewUndeterminedUrls)
    }
}
