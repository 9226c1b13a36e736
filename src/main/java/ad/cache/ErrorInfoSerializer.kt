/*
 * Serializes ErrorReportEntry as a structure of eleven required string fields. The descriptor
 * fixes each element's name and its index from 0 to 10, and childSerializers, deserialize and
 * serialize all rely on those same indices. serialize writes every field in index order.
 * deserialize accepts either the sequential fast path or indexed decoding in any order, tracks the
 * fields that arrived in a bit mask, and rejects the input if any field is missing.
 */
package ad.cache

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException
import tech.jalvalor.core_sdk.core.ErrorReportEntry

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ErrorInfoSerializer : GeneratedSerializer<ErrorReportEntry> {
    /**
     * Formats see the serial name string as this type's name, not ErrorReportEntry's class name.
     * The addElement calls must stay in the same order as the index constants used below, and
     * false marks each element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i4", this, 11).apply {
            addElement("errorMsg", false)
            addElement("errorCode", false)
            addElement("adId", false)
            addElement("version", false)
            addElement("type", false)
            addElement("isGetDataPresent", false)
            addElement("userId", false)
            addElement("requestBody", false)
            addElement("requestHeaders", false)
            addElement("requestParams", false)
            addElement("requestEndpoint", false)
        }

    /**
     * All eleven elements are plain strings, so one StringSerializer fills every slot; the array
     * length must equal the descriptor's element count.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val c = StringSerializer;
        return arrayOf(c, c, c, c, c, c, c, c, c, c, c)
    }

    /**
     * Returns a complete ErrorReportEntry or throws; it never fills in defaults for absent fields.
     */
    override fun deserialize(decoder: Decoder): ErrorReportEntry {
        val c = decoder.beginStructure(descriptor)
        // decodeSequentially is true only for formats that deliver every element in declaration
        // order, so the fast path reads indices 0 to 10 directly without calling
        // decodeElementIndex.
        val decodeSequentially = c.decodeSequentially()
        var errorMsg: String? = null
        var errorCode: String? = null
        var adId: String? = null
        var version: String? = null
        var type: String? = null
        var isGetDataPresent: String? = null
        var userId: String? = null
        var requestBody: String? = null
        var requestHeaders: String? = null
        var requestParams: String? = null
        var requestEndpoint: String? = null
        // Bit i is set once field i has been read, so all eleven fields together give 0x7FF
        // (2047).
        var flags = 0

        if (decodeSequentially) {
            errorMsg = c.decodeStringElement(descriptor, 0)
            errorCode = c.decodeStringElement(descriptor, 1)
            adId = c.decodeStringElement(descriptor, 2)
            version = c.decodeStringElement(descriptor, 3)
            type = c.decodeStringElement(descriptor, 4)
            isGetDataPresent = c.decodeStringElement(descriptor, 5)
            userId = c.decodeStringElement(descriptor, 6)
            requestBody = c.decodeStringElement(descriptor, 7)
            requestHeaders = c.decodeStringElement(descriptor, 8)
            requestParams = c.decodeStringElement(descriptor, 9)
            requestEndpoint = c.decodeStringElement(descriptor, 10)
            // (1 shl 11) - 1 is 2048 - 1 = 2047 = 0x7FF, marking all eleven fields present at once
            // because the sequential path reads each of them.
            flags = (1 shl 11) - 1
        } else {
            var loop = true
            while (loop) {
                // Fields may arrive in any order. A repeated index overwrites the earlier value
                // and sets the same bit again, and an index outside 0 to 10 throws
                // UnknownFieldException.
                when (val idx = c.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> loop = false
                    0 -> { errorMsg = c.decodeStringElement(descriptor, 0); flags = flags or (1 shl 0) }
                    1 -> { errorCode = c.decodeStringElement(descriptor, 1); flags = flags or (1 shl 1) }
                    2 -> { adId = c.decodeStringElement(descriptor, 2); flags = flags or (1 shl 2) }
                    3 -> { version = c.decodeStringElement(descriptor, 3); flags = flags or (1 shl 3) }
                    4 -> { type = c.decodeStringElement(descriptor, 4); flags = flags or (1 shl 4) }
                    5 -> { isGetDataPresent = c.decodeStringElement(descriptor, 5); flags = flags or (1 shl 5) }
                    6 -> { userId = c.decodeStringElement(descriptor, 6); flags = flags or (1 shl 6) }
                    7 -> { requestBody = c.decodeStringElement(descriptor, 7); flags = flags or (1 shl 7) }
                    8 -> { requestHeaders = c.decodeStringElement(descriptor, 8); flags = flags or (1 shl 8) }
                    9 -> { requestParams = c.decodeStringElement(descriptor, 9); flags = flags or (1 shl 9) }
                    10 -> { requestEndpoint = c.decodeStringElement(descriptor, 10); flags = flags or (1 shl 10) }
                    else -> throw UnknownFieldException(idx)
                }
            }
        }
        // Closes the structure opened by beginStructure before the presence check. For example, if
        // only userId (bit 6) never arrived, flags is 2047 - 64 = 0x7BF and
        // throwMissingFieldException is raised with that mask.
        c.endStructure(descriptor)

        // Every one of the eleven fields is required.
        if ((flags and 0x7FF) != 0x7FF) throwMissingFieldException(flags, 0x7FF, descriptor)

        // The !! assertions cannot fail here: reaching this line means all eleven bits were set,
        // and each bit is set only right after its field was assigned a non-null string.
        return ErrorReportEntry(
            errorMsg = errorMsg!!,
            errorCode = errorCode!!,
            adId = adId!!,
            version = version!!,
            type = type!!,
            isGetDataPresent = isGetDataPresent!!,
            userId = userId!!,
            requestBody = requestBody!!,
            requestHeaders = requestHeaders!!,
            requestParams = requestParams!!,
            requestEndpoint = requestEndpoint!!
        )
    }

    /**
     * Writes every field unconditionally in index order 0 to 10, so the output always contains all
     * eleven elements that deserialize requires.
     */
    override fun serialize(encoder: Encoder, value: ErrorReportEntry) {
        val c = encoder.beginStructure(descriptor)
        c.encodeStringElement(descriptor, 0, value.errorMsg)
        c.encodeStringElement(descriptor, 1, value.errorCode)
        c.encodeStringElement(descriptor, 2, value.adId)
        c.encodeStringElement(descriptor, 3, value.version)
        c.encodeStringElement(descriptor, 4, value.type)
        c.encodeStringElement(descriptor, 5, value.isGetDataPresent)
        c.encodeStringElement(descriptor, 6, value.userId)
        c.encodeStringElement(descriptor, 7, value.requestBody)
        c.encodeStringElement(descriptor, 8, value.requestHeaders)
        c.encodeStringElement(descriptor, 9, value.requestParams)
        c.encodeStringElement(descriptor, 10, value.requestEndpoint)
        c.endStructure(descriptor)
    }
}
