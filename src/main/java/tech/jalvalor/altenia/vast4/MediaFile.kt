/*
 * Describes one media file by delivery type, type string, dimensions, bitrates, scaling flags,
 * file size and url, and writes every field into a Parcel in declaration order. Nullable strings
 * go straight in, while nullable numbers and booleans get a presence flag first, so the creator
 * must mirror both the order and the flags.
 */
package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.DeliveryType
import app.vast.MediaFileParcelCreator

data class MediaFile(
    val id: String?,
    val delivery: DeliveryType,
    val type: String,
    val width: Int,
    val height: Int,
    val codec: String?,
    val bitrate: Int?,
    val minBitrate: Int?,
    val maxBitrate: Int?,
    val scalable: Boolean?,
    val maintainAspectRatio: Boolean?,
    val fileSize: Long?,
    val mediaType: String?,
    val apiFramework: String?,
    val url: String,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        // The enum is stored by its constant name, so renaming a DeliveryType constant changes
        // what is written.
        out.writeString(this.delivery.name)
        out.writeString(this.type)
        out.writeInt(this.width)
        out.writeInt(this.height)
        out.writeString(this.codec)
        // Optional values are preceded by a 0/1 presence flag
        val bitrate = this.bitrate
        if (bitrate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // For example, bitrate 1500 writes the ints 1 then 1500, while null writes only 0.
            out.writeInt(bitrate)
        }
        val minBitrate = this.minBitrate
        if (minBitrate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(minBitrate)
        }
        val maxBitrate = this.maxBitrate
        if (maxBitrate == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(maxBitrate)
        }
        val scalable = this.scalable
        if (scalable == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // A non-null Boolean takes two ints: presence 1, then the value 1 or 0.
            out.writeInt(if (scalable) 1 else 0)
        }
        val maintainAspectRatio = this.maintainAspectRatio
        if (maintainAspectRatio == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (maintainAspectRatio) 1 else 0)
        }
        val fileSize = this.fileSize
        if (fileSize == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The file size is written as a long, unlike the other numeric fields.
            out.writeLong(fileSize)
        }
        out.writeString(this.mediaType)
        out.writeString(this.apiFramework)
        out.writeString(this.url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaFile> = MediaFileParcelCreator()
    }
}
