/*
 * Converts BidResponse to and from any kotlinx.serialization format through a hand-written
 * GeneratedSerializer with 22 optional, nullable elements. The descriptor fixes each element's
 * name and index. childSerializers gives the element type at the same index, and deserialize reads
 * by those same indices, so the three lists must stay in step whenever an element is added,
 * removed or reordered. Writing is handed to BidResponse.write$Self. Reading collects the values
 * into locals plus an Int presence mask and passes both to a BidResponse constructor. The object
 * holds no mutable state, and the descriptor is built once when the object is initialized.
 */
package ads.serialization

import tech.jalvalor.altenia.core.data.network.model.response.BidResponse

import c8.z_2

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.json.JsonObject

/**
 * PluginGeneratedSerialDescriptor and GeneratedSerializer sit in kotlinx.serialization's internal
 * package, which needs the InternalSerializationApi opt-in; the experimental opt-in covers decoder
 * calls such as decodeSequentially.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object BidResponseSerializer : GeneratedSerializer<BidResponse> {
    /**
     * The third constructor argument, 22, is the element count and must equal the number of
     * addElement calls below; passing this as the serializer lets the descriptor take element
     * types from childSerializers.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(
            "tech.jalvalor.altenia.core.data.network.model.response.BidResponse",
            this,
            22
        ).apply {
            // Call order assigns the indices, so "wp" is 0 and "cT" is 21; the true flag marks
            // each element optional, so a format may omit it and deserialize then leaves its value
            // null and its bit clear.
            addElement("wp", true)
            addElement("adm", true)
            addElement("dp", true)
            addElement("w", true)
            addElement("h", true)
            addElement("cU", true)
            addElement("iU", true)
            addElement("q1", true)
            addElement("q2", true)
            addElement("q3", true)
            addElement("q4", true)
            addElement("exp", true)
            // Element 12 is named "log" in the input but is read into the local rnd, and elements
            // 18 to 20 ("cCP", "vP", "pI") land in ctMVPs, ctMVRTs and ctINFs; only the index
            // links a key to its variable.
            addElement("log", true)
            addElement("rU", true)
            addElement("vU", true)
            addElement("cP", true)
            addElement("rP", true)
            addElement("oP", true)
            addElement("cCP", true)
            addElement("vP", true)
            addElement("pI", true)
            addElement("cT", true)
        }

    /**
     * Index i of this array gives the serializer for element i of the descriptor: 0 is Double, 3,
     * 4, 11 and 12 are Int, 15 through 19 are JsonObject, 20 is Boolean and the rest are String,
     * each wrapped as nullable so an explicit null is accepted.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(
            Double.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Int.serializer().nullable,
            Int.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            JsonObject.serializer().nullable,
            JsonObject.serializer().nullable,
            JsonObject.serializer().nullable,
            JsonObject.serializer().nullable,
            JsonObject.serializer().nullable,
            Boolean.serializer().nullable,
            String.serializer().nullable
        )
    }

    /**
     * encodeStructure opens the structure, runs the block with a CompositeEncoder as this, and
     * closes it afterwards; all field writing is left to BidResponse.write$Self, which receives
     * the value, that encoder and this descriptor.
     */
    override fun serialize(encoder: Encoder, value: BidResponse) {
        encoder.encodeStructure(descriptor) {
            BidResponse.`write$Self`(value,  this , descriptor)
        }
    }

    /**
     * decodeStructure begins the structure, runs the block, ends the structure, and returns the
     * BidResponse built at the end of the block. Every local starts as null, so a key that is
     * missing from the input yields null in that position, with its presence bit clear.
     */
    override fun deserialize(decoder: Decoder): BidResponse {
        return decoder.decodeStructure(descriptor) {
            // Presence mask where bit i is set once element i has been read; for example, input
            // holding only "wp" and "cT" gives 1 or 2097152 = 2097153, and the highest bit used is
            // 1 shl 21.
            var seen = 0
            var wp:Double? =null
            var adm:String? =null
            var dp:String? =null
            var w:Int? =null
            var h:Int? =null
            var cU:String? =null
            var iU:String? =null
            var q1:String? =null
            var q2:String? =null
            var q3:String? =null
            var q4:String? =null
            var exp:Int? =null
            var rnd:Int? =null
            var rU:String? =null
            var vU:String? =null
            var cP:JsonObject? =null
            var rP:JsonObject? =null
            var oP:JsonObject? =null
            var ctMVPs:JsonObject? =null
            var ctMVRTs:JsonObject? =null
            var ctINFs:Boolean? =null
            var cT:String? =null
            // The sequential path is taken only when the decoder reports that elements arrive in
            // descriptor order with none skipped, so each index is read exactly once with no
            // previous value, and the mask becomes 2^22 − 1 = 4194303, bits 0 to 21.
            if (decodeSequentially()) {
                wp = decodeNullableSerializableElement(descriptor, 0, Double.serializer(), null)
                adm = decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
                dp = decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
                w = decodeNullableSerializableElement(descriptor, 3, Int.serializer(), null)
                h = decodeNullableSerializableElement(descriptor, 4, Int.serializer(), null)
                cU = decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
                iU = decodeNullableSerializableElement(descriptor, 6, String.serializer(), null)
                q1 = decodeNullableSerializableElement(descriptor, 7, String.serializer(), null)
                q2 = decodeNullableSerializableElement(descriptor, 8, String.serializer(), null)
                q3 = decodeNullableSerializableElement(descriptor, 9, String.serializer(), null)
                q4 = decodeNullableSerializableElement(descriptor, 10, String.serializer(), null)
                exp = decodeNullableSerializableElement(descriptor, 11, Int.serializer(), null)
                rnd = decodeNullableSerializableElement(descriptor, 12, Int.serializer(), null)
                rU = decodeNullableSerializableElement(descriptor, 13, String.serializer(), null)
                vU = decodeNullableSerializableElement(descriptor, 14, String.serializer(), null)
                cP = decodeNullableSerializableElement(descriptor, 15, JsonObject.serializer(), null)
                rP = decodeNullableSerializableElement(descriptor, 16, JsonObject.serializer(), null)
                oP = decodeNullableSerializableElement(descriptor, 17, JsonObject.serializer(), null)
                ctMVPs = decodeNullableSerializableElement(descriptor, 18, JsonObject.serializer(), null)
                ctMVRTs = decodeNullableSerializableElement(descriptor, 19, JsonObject.serializer(), null)
                ctINFs = decodeNullableSerializableElement(descriptor, 20, Boolean.serializer(), null)
                cT = decodeNullableSerializableElement(descriptor, 21, String.serializer(), null)
                // all 22 elements marked as present
                seen = 4194303
            } else {
                // Otherwise keys may arrive in any order, and decodeElementIndex maps each one to
                // its descriptor index until it returns DECODE_DONE. Each branch passes the
                // variable's current value as the previous value and ORs in 1 shl index, so a
                // repeated key is decoded again and leaves the mask unchanged.
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        0 -> {
                            wp = decodeNullableSerializableElement(descriptor, 0, Double.serializer(), wp)
                            // 1 shl 0; each later branch uses the next power of two, for example
                            // index 5 ("cU") ORs in 32 and index 15 ("cP") ORs in 32768.
                            seen = seen or 1
                        }
                        1 -> {
                            adm = decodeNullableSerializableElement(descriptor, 1, String.serializer(), adm)
                            seen = seen or 2
                        }
                        2 -> {
                            dp = decodeNullableSerializableElement(descriptor, 2, String.serializer(), dp)
                            seen = seen or 4
                        }
                        3 -> {
                            w = decodeNullableSerializableElement(descriptor, 3, Int.serializer(), w)
                            seen = seen or 8
                        }
                        4 -> {
                            h = decodeNullableSerializableElement(descriptor, 4, Int.serializer(), h)
                            seen = seen or 16
                        }
                        5 -> {
                            cU = decodeNullableSerializableElement(descriptor, 5, String.serializer(), cU)
                            seen = seen or 32
                        }
                        6 -> {
                            iU = decodeNullableSerializableElement(descriptor, 6, String.serializer(), iU)
                            seen = seen or 64
                        }
                        7 -> {
                            q1 = decodeNullableSerializableElement(descriptor, 7, String.serializer(), q1)
                            seen = seen or 128
                        }
                        8 -> {
                            q2 = decodeNullableSerializableElement(descriptor, 8, String.serializer(), q2)
                            seen = seen or 256
                        }
                        9 -> {
                            q3 = decodeNullableSerializableElement(descriptor, 9, String.serializer(), q3)
                            seen = seen or 512
                        }
                        10 -> {
                            q4 = decodeNullableSerializableElement(descriptor, 10, String.serializer(), q4)
                            seen = seen or 1024
                        }
                        11 -> {
                            exp = decodeNullableSerializableElement(descriptor, 11, Int.serializer(), exp)
                            seen = seen or 2048
                        }
                        12 -> {
                            rnd = decodeNullableSerializableElement(descriptor, 12, Int.serializer(), rnd)
                            seen = seen or 4096
                        }
                        13 -> {
                            rU = decodeNullableSerializableElement(descriptor, 13, String.serializer(), rU)
                            seen = seen or 8192
                        }
                        14 -> {
                            vU = decodeNullableSerializableElement(descriptor, 14, String.serializer(), vU)
                            seen = seen or 16384
                        }
                        15 -> {
                            cP = decodeNullableSerializableElement(descriptor, 15, JsonObject.serializer(), cP)
                            seen = seen or 32768
                        }
                        16 -> {
                            rP = decodeNullableSerializableElement(descriptor, 16, JsonObject.serializer(), rP)
                            seen = seen or 65536
                        }
                        17 -> {
                            oP = decodeNullableSerializableElement(descriptor, 17, JsonObject.serializer(), oP)
                            seen = seen or 131072
                        }
                        18 -> {
                            ctMVPs = decodeNullableSerializableElement(descriptor, 18, JsonObject.serializer(), ctMVPs)
                            seen = seen or 262144
                        }
                        19 -> {
                            ctMVRTs = decodeNullableSerializableElement(descriptor, 19, JsonObject.serializer(), ctMVRTs)
                            seen = seen or 524288
                        }
                        20 -> {
                            ctINFs = decodeNullableSerializableElement(descriptor, 20, Boolean.serializer(), ctINFs)
                            seen = seen or 1048576
                        }
                        21 -> {
                            cT = decodeNullableSerializableElement(descriptor, 21, String.serializer(), cT)
                            // 2097152 is 1 shl 21, the highest bit in use, matching the element
                            // count of 22 in the descriptor.
                            seen = seen or 2097152
                        }

                        // DECODE_DONE ends the loop, which is the only way out besides an
                        // exception.
                        CompositeDecoder.DECODE_DONE -> break
                        else -> {
                            // Any index outside 0 to 21 other than DECODE_DONE throws z_2 built
                            // from that index, aborting decoding.
                            throw z_2(index)
                        }
                    }
                }
            }
            // The mask goes first and a trailing null goes last, with the 22 values between them
            // in descriptor index order, so this argument list must follow the descriptor's order.
            BidResponse(
                seen,
                wp,
                adm,
                dp,
                w,
                h,
                cU,
                iU,
                q1,
                q2,
                q3,
                q4,
                exp,
                rnd,
                rU,
                vU,
                cP,
                rP,
                oP,
                ctMVPs,
                ctMVRTs,
                ctINFs,
                cT,
                null
            )
        }
    }

}
