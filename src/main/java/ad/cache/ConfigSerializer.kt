/*
 * Serializes ShowCallbackAdapter as a structure of 25 required string elements named "a" to "y",
 * mapped in order to indices 0 to 24. The descriptor, childSerializers, deserialize and serialize
 * must all agree on that index order, since each addresses elements only by index. The file-level
 * suppression allows use of the internal GeneratedSerializer and PluginGeneratedSerialDescriptor
 * types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import tech.jalvalor.core_sdk.core.ShowCallbackAdapter

@OptIn(InternalSerializationApi::class)
object ConfigSerializer : GeneratedSerializer<ShowCallbackAdapter> {
    /**
     * The serial name and the element count of 25 define the structure; passing false to
     * addElement marks every element as not optional.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.i3", this, 25).apply {
        addElement("a", false)
        addElement("b", false)
        addElement("c", false)
        addElement("d", false)
        addElement("e", false)
        addElement("f", false)
        addElement("g", false)
        addElement("h", false)
        addElement("i", false)
        addElement("j", false)
        addElement("k", false)
        addElement("l", false)
        addElement("m", false)
        addElement("n", false)
        addElement("o", false)
        addElement("p", false)
        addElement("q", false)
        addElement("r", false)
        addElement("s", false)
        addElement("t", false)
        addElement("u", false)
        addElement("v", false)
        addElement("w", false)
        addElement("x", false)
        addElement("y", false)
    }

    /**
     * One String serializer per element, matching the 25 descriptor slots.
     */
    override fun childSerializers(): Array<KSerializer<*>> = Array(25) { String.serializer() }

    override fun deserialize(decoder: Decoder): ShowCallbackAdapter {
        val compositeDecoder = decoder.beginStructure(descriptor)
        // A null slot means that element has not been decoded yet.
        var values: Array<String?> = arrayOfNulls(25)

        // When the format says elements arrive complete and in order, all 25 are read directly by
        // index without asking for indices.
        if (compositeDecoder.decodeSequentially()) {
            for (i in 0..24) {
                values[i] = compositeDecoder.decodeStringElement(descriptor, i)
            }
        } else {
            // Otherwise the decoder supplies indices in any order until DECODE_DONE; a repeated
            // index overwrites the earlier value.
            while (true) {
                val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
                if (elementIndex == CompositeDecoder.DECODE_DONE) break
                if (elementIndex in 0..24) {
                    values[elementIndex] = compositeDecoder.decodeStringElement(descriptor, elementIndex)
                } else {
                    // Any index outside 0 to 24 aborts decoding with UnknownFieldException.
                    throw UnknownFieldException(elementIndex)
                }
            }
        }

        // The structure is closed only after every element has been read, before the object is
        // built.
        compositeDecoder.endStructure(descriptor)
        // Every element must have been present: a slot still null makes its !! throw
        // NullPointerException, so input lacking, for example, "y" fails here.
        return ShowCallbackAdapter(
            a = values[0]!!, b = values[1]!!, c = values[2]!!, d = values[3]!!, e = values[4]!!,
            f = values[5]!!, g = values[6]!!, h = values[7]!!, i = values[8]!!, j = values[9]!!,
            k = values[10]!!, l = values[11]!!, m = values[12]!!, n = values[13]!!, o = values[14]!!,
            p = values[15]!!, q = values[16]!!, r = values[17]!!, s = values[18]!!, t = values[19]!!,
            u = values[20]!!, v = values[21]!!, w = values[22]!!, x = values[23]!!, y = values[24]!!
        )
    }

    /**
     * Writes all 25 properties in index order, a at 0 through y at 24, the same mapping
     * deserialize reads back.
     */
    override fun serialize(encoder: Encoder, value: ShowCallbackAdapter) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        compositeEncoder.encodeStringElement(descriptor, 0, value.a)
        compositeEncoder.encodeStringElement(descriptor, 1, value.b)
        compositeEncoder.encodeStringElement(descriptor, 2, value.c)
        compositeEncoder.encodeStringElement(descriptor, 3, value.d)
        compositeEncoder.encodeStringElement(descriptor, 4, value.e)
        compositeEncoder.encodeStringElement(descriptor, 5, value.f)
        compositeEncoder.encodeStringElement(descriptor, 6, value.g)
        compositeEncoder.encodeStringElement(descriptor, 7, value.h)
        compositeEncoder.encodeStringElement(descriptor, 8, value.i)
        compositeEncoder.encodeStringElement(descriptor, 9, value.j)
        compositeEncoder.encodeStringElement(descriptor, 10, value.k)
        compositeEncoder.encodeStringElement(descriptor, 11, value.l)
        compositeEncoder.encodeStringElement(descriptor, 12, value.m)
        compositeEncoder.encodeStringElement(descriptor, 13, value.n)
        compositeEncoder.encodeStringElement(descriptor, 14, value.o)
        compositeEncoder.encodeStringElement(descriptor, 15, value.p)
        compositeEncoder.encodeStringElement(descriptor, 16, value.q)
        compositeEncoder.encodeStringElement(descriptor, 17, value.r)
        compositeEncoder.encodeStringElement(descriptor, 18, value.s)
        compositeEncoder.encodeStringElement(descriptor, 19, value.t)
        compositeEncoder.encodeStringElement(descriptor, 20, value.u)
        compositeEncoder.encodeStringElement(descriptor, 21, value.v)
        compositeEncoder.encodeStringElement(descriptor, 22, value.w)
        compositeEncoder.encodeStringElement(descriptor, 23, value.x)
        compositeEncoder.encodeStringElement(descriptor, 24, value.y)
        compositeEncoder.endStructure(descriptor)
    }
}
