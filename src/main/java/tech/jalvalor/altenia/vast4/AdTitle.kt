/*
 * Holds a title with its source layer and writes the string, then the int, which is the order the
 * assigned creator must read them back in.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.StringIntParcelCreatorAlt

data class AdTitle(
    val title: String,
    val sourceLayer: Int,
) : AbstractExtension() {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.title)
        out.writeInt(this.sourceLayer)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdTitle> = StringIntParcelCreatorAlt()
    }
}
