package tech.jalvalor.altenia.vast4

import android.os.Parcel
import android.os.Parcelable
import app.vast.DeliveryType
import app.vast.MezzanineParcelCreator

/**
 * Higher quality source file which may be used in place of the MediaFile File.
 *
 * IAB VAST 4.x `Mezzanine` element.
 */
class Mezzanine(

    /**
     *  A unique ID for the file.
     */
    val id: String?,

    /**
     * The delivery mechanism used for the asset file (progressive or streaming).
     */
    val delivery: DeliveryType,

    /**
     * The MIME type for the file container.
     */
    val type: String?,

    /**
     * The natural width of the video file when encoded (before any scaling).
     */
    val width: Int,

    /**
     * The natural height of the video file when encoded (before any scaling).
     */
    val height: Int,

    /**
     * The method used to encode the file.
     */
    val codec: String?,

    /**
     *  The size in bytes of the video file.
     */
    val fileSize: Long?,

    /**
     *  The type of mezzanine file.
     */
    val mediaType: String?,

    url: String

) : Parcelable {

    override fun toString(): String {
        return "Mezzanine(id=$id, delivery=$delivery, type=$type, width=$width, height=$height," +
                " codec=$codec, fileSize=$fileSize, mediaType=$mediaType, url=$url)"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Mezzanine) return false
        if (id != other.id) return false
        if (delivery != other.delivery) return false
        if (type != other.type) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (codec != other.codec) return false
        if (fileSize != other.fileSize) return false
        if (mediaType != other.mediaType) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + delivery.hashCode()
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + (codec?.hashCode() ?: 0)
        result = 31 * result + (fileSize?.hashCode() ?: 0)
        result = 31 * result + (mediaType?.hashCode() ?: 0)
        result = 31 * result + url.hashCode()
        return result
    }


    /**
     * Fields go out in a fixed order and a Parcel stores no field names, so whatever reads this
     * back must consume the same sequence. Reordering or inserting a write breaks that.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // Stored by constant name, so renaming a Delivery constant changes what is written.
        out.writeString(delivery.name)
        out.writeString(type)
        out.writeInt(width)
        out.writeInt(height)
        out.writeString(codec)
        // A 0/1 presence flag comes before the value. A null size writes only 0, while 2048 writes
        // 1 and then the long 2048.
        if (fileSize == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(fileSize)
        }
        out.writeString(mediaType)
        out.writeString(url)
    }

    /**
     * Set from the constructor parameter. Declared here, it is still initialized during
     * construction, before any method can run.
     */
    val url : String = url

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Mezzanine> =MezzanineParcelCreator()
    }
}
