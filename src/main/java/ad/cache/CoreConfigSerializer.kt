/*
 * Converts CoreConfig values to and from any kotlinx.serialization format using a fixed schema of
 * 76 elements with numeric-string names. The descriptor lists the elements in index order, and
 * childSerializers gives each index its value serializer. deserialize reads elements either in one
 * straight pass or by asking the decoder for indices, and it records each element it reads as one
 * bit in three Int masks. It then passes the masks and the 76 values, in index order, to a
 * CoreConfig constructor. serialize hands the whole value to CoreConfig's own write$Self. The
 * descriptor, childSerializers, the locals and the when branches must all agree on index, order
 * and type, or reading goes wrong.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.CoreConfig

/**
 * Together with the file-level suppression of invisible-member errors above, this opt-in is what
 * lets the object implement GeneratedSerializer and build a PluginGeneratedSerialDescriptor. Both
 * are internal kotlinx.serialization classes, as are serializers such as StringSerializer,
 * IntSerializer and ArrayListSerializer used throughout.
 */
@OptIn(InternalSerializationApi::class)
object CoreConfigSerializer : GeneratedSerializer<CoreConfig> {

    /**
     * Builds the schema once, when the object is initialised, from the serial name, this
     * serializer as owner and a count of 76. That count must equal both the number of addElement
     * calls below and the size of childSerializers. Each addElement call appends the next index,
     * so the order of the calls, not the name string, fixes an element's index. The second
     * argument marks an element optional, and only indices 0 and 10 are passed false.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.o2", this, 76).apply {
        // Index 0, named "1", is one of the two non-optional elements. It pairs with the plain
        // StringSerializer at the head of childSerializers and with decodeStringElement in
        // deserialize, so it is read as a non-null String.
        addElement("1", false)
        // From here the names run two ahead of the indices: index 1 is named "3", index 2 is named
        // "4", and so on up to index 21, named "23". Mapping a name to an index therefore has to
        // go by position in this list, not by parsing the name.
        addElement("3", true)
        addElement("4", true)
        addElement("5", true)
        addElement("6", true)
        addElement("7", true)
        addElement("8", true)
        addElement("9", true)
        addElement("10", true)
        addElement("11", true)
        // Index 10, named "12", is the other non-optional element. Its serializer is a
        // non-nullable ArrayListSerializer over ResponseSerializer, and deserialize reads it with
        // decodeSerializableElement rather than the nullable variant.
        addElement("12", false)
        addElement("13", true)
        addElement("14", true)
        addElement("15", true)
        addElement("16", true)
        addElement("17", true)
        addElement("18", true)
        addElement("19", true)
        addElement("20", true)
        addElement("21", true)
        addElement("22", true)
        addElement("23", true)
        // The offset widens here: index 22 is named "25", three ahead, and that offset holds
        // through index 60, named "63". Locals in deserialize are numbered after the serial name,
        // so index 22 fills v25, not v22.
        addElement("25", true)
        addElement("26", true)
        addElement("27", true)
        addElement("28", true)
        addElement("29", true)
        addElement("30", true)
        addElement("31", true)
        addElement("32", true)
        addElement("33", true)
        addElement("34", true)
        addElement("35", true)
        addElement("36", true)
        addElement("37", true)
        addElement("38", true)
        addElement("39", true)
        addElement("40", true)
        addElement("41", true)
        addElement("42", true)
        addElement("43", true)
        addElement("44", true)
        addElement("45", true)
        addElement("46", true)
        addElement("47", true)
        addElement("48", true)
        addElement("49", true)
        addElement("50", true)
        addElement("51", true)
        addElement("52", true)
        addElement("53", true)
        addElement("54", true)
        addElement("55", true)
        addElement("56", true)
        addElement("57", true)
        addElement("58", true)
        addElement("59", true)
        addElement("60", true)
        addElement("61", true)
        addElement("62", true)
        addElement("63", true)
        // Index 61 is named "65", four ahead, and index 62 is named "66".
        addElement("65", true)
        addElement("66", true)
        // Index 63 is named "68", five ahead, and that offset holds to the last element, index 75,
        // named "80". Index 63 is also the last element whose presence bit lands in bitMask3; from
        // index 64 on, bitMask1 takes over.
        addElement("68", true)
        addElement("69", true)
        addElement("70", true)
        addElement("71", true)
        addElement("72", true)
        addElement("73", true)
        addElement("74", true)
        addElement("75", true)
        addElement("76", true)
        addElement("77", true)
        addElement("78", true)
        addElement("79", true)
        // Last of the 76 elements, index 75. A new element would be appended after it, with the
        // count of 76 raised, a serializer added at the same position in childSerializers, and a
        // matching local, sequential read and when branch in deserialize.
        addElement("80", true)
    }

    /**
     * Returns one serializer per element, with position i serving index i, so the array must stay
     * 76 long and in the same order as the addElement calls. Only positions 0 and 10 are
     * non-nullable, matching the two non-optional elements; the rest wrap String, Int or Boolean
     * serializers in nullable. PluginGeneratedSerialDescriptor calls back into this method for
     * element descriptors, so a mismatch here also shows up in the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        ArrayListSerializer(ResponseSerializer),
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        BooleanSerializer.nullable,
        IntSerializer.nullable,
        BooleanSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        BooleanSerializer.nullable,
        IntSerializer.nullable,
        BooleanSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        BooleanSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
        BooleanSerializer.nullable,
        IntSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        IntSerializer.nullable,
        IntSerializer.nullable,
    )

    /**
     * Reads one CoreConfig. Every element value starts as null and every presence bit as zero.
     * Each element that is read stores its value and sets its bit, and the finished masks plus
     * values go to the CoreConfig constructor. Which of the two reading paths runs is the
     * decoder's choice, reported by decodeSequentially.
     */
    override fun deserialize(decoder: Decoder): CoreConfig {
        // Presence bits: bitMask2 for elements 0-31, bitMask3 for 32-63, bitMask1 for 64-75
        var bitMask1 = 0
        // Index i sets bit i here, for i from 0 to 31. For example, reading index 10 ORs in 1 shl
        // 10, which is 1024.
        var bitMask2 = 0
        // Index i sets bit i minus 32 here, so index 40 sets bit 8 (value 256). Index 63 sets bit
        // 31, the sign bit, which makes this mask negative.
        var bitMask3 = 0
        // Reads the property once into a local. Every beginStructure, decode and endStructure call
        // below takes this same object, and the decoder relies on it for element names, count and
        // kinds.
        val descriptor = descriptor
        // beginStructure opens the composite, and run makes the returned CompositeDecoder the
        // receiver, so the unqualified decode calls below go to it. The lambda's last expression,
        // the constructed CoreConfig, becomes the method's return value.
        return decoder.beginStructure(descriptor).run {
            // There is one local per element, numbered after the serial name rather than the
            // index, so v1 holds index 0 and v3 holds index 1. All are nullable and start null,
            // even v1, whose element is required. An element that never arrives therefore reaches
            // the constructor as null, with its presence bit left at zero.
            var v1: String? = null
            var v3: String? = null
            var v4: Int? = null
            var v5: Int? = null
            var v6: String? = null
            var v7: String? = null
            var v8: String? = null
            var v9: Int? = null
            var v10: Int? = null
            var v11: String? = null
            // Holds index 10's list. It can stay null only on the index-driven path, when the
            // decoder never yields index 10, because the sequential path always reads it.
            var v12: List<Response>? = null
            var v13: String? = null
            var v14: Int? = null
            var v15: Int? = null
            var v16: Int? = null
            var v17: Int? = null
            var v18: Int? = null
            var v19: Int? = null
            var v20: Boolean? = null
            var v21: Int? = null
            var v22: Boolean? = null
            var v23: String? = null
            // Holds index 22, the first element after the names jump from "23" to "25". From here
            // on, a local's number is three more than its index.
            var v25: Int? = null
            var v26: Int? = null
            var v27: Int? = null
            var v28: Int? = null
            var v29: Int? = null
            var v30: Int? = null
            var v31: Int? = null
            var v32: String? = null
            var v33: Int? = null
            var v34: String? = null
            var v35: Int? = null
            var v36: String? = null
            var v37: Int? = null
            var v38: String? = null
            var v39: String? = null
            var v40: Int? = null
            var v41: Boolean? = null
            var v42: Int? = null
            var v43: Boolean? = null
            var v44: Int? = null
            var v45: Int? = null
            var v46: String? = null
            var v47: Int? = null
            var v48: Int? = null
            var v49: String? = null
            var v50: String? = null
            var v51: String? = null
            var v52: String? = null
            var v53: String? = null
            var v54: String? = null
            var v55: String? = null
            var v56: String? = null
            var v57: String? = null
            var v58: String? = null
            var v59: String? = null
            var v60: String? = null
            var v61: String? = null
            var v62: String? = null
            var v63: String? = null
            // Holds index 61, named "65". v66 holds index 62, and v68 below holds index 63.
            var v65: String? = null
            var v66: String? = null
            // Boolean for index 63, the element whose presence is the sign bit of bitMask3.
            var v68: Boolean? = null
            var v69: String? = null
            var v70: String? = null
            var v71: String? = null
            var v72: Int? = null
            var v73: Int? = null
            var v74: Int? = null
            var v75: Boolean? = null
            var v76: Int? = null
            var v77: String? = null
            var v78: String? = null
            var v79: Int? = null
            var v80: Int? = null
            // On the sequential path, the decoder has declared it will supply all 76 elements in
            // index order, so no indices are requested and each element is read once, straight
            // through. Because every element is read, every mask ends fully set: bitMask2 and
            // bitMask3 become -1 (all 32 bits) and bitMask1 becomes 4095 (bits 0 to 11).
            if (decodeSequentially()) {
                // Index 0 uses decodeStringElement, the non-null primitive read, which matches its
                // plain StringSerializer.
                v1 = decodeStringElement(descriptor, 0)
                bitMask2 = bitMask2 or (1 shl 0)
                // On this path the previous value passed is always null, because no element can
                // have been read before its single turn.
                v3 = decodeNullableSerializableElement(descriptor, 1, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 1)
                // Int elements use IntSerializer inside decodeNullableSerializableElement. That
                // call first asks the format whether a null is stored and decodes an Int only if
                // not, so a stored null comes back as null.
                v4 = decodeNullableSerializableElement(
                    descriptor,
                    2,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 2)
                v5 = decodeNullableSerializableElement(
                    descriptor,
                    3,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 3)
                v6 = decodeNullableSerializableElement(descriptor, 4, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 4)
                v7 = decodeNullableSerializableElement(descriptor, 5, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 5)
                v8 = decodeNullableSerializableElement(descriptor, 6, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 6)
                v9 = decodeNullableSerializableElement(
                    descriptor,
                    7,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 7)
                v10 = decodeNullableSerializableElement(
                    descriptor,
                    8,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 8)
                v11 = decodeNullableSerializableElement(descriptor, 9, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 9)
                // The list at index 10 goes through decodeSerializableElement, so the result is a
                // non-null list. ArrayListSerializer decodes each of its items with
                // ResponseSerializer.
                v12 = decodeSerializableElement(
                    descriptor,
                    10,
                    ArrayListSerializer(ResponseSerializer),
                    null
                )
                // Bit 10 of bitMask2 records the list, so on this path the list's bit is always
                // set.
                bitMask2 = bitMask2 or (1 shl 10)
                v13 = decodeNullableSerializableElement(descriptor, 11, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 11)
                v14 = decodeNullableSerializableElement(
                    descriptor,
                    12,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 12)
                v15 = decodeNullableSerializableElement(
                    descriptor,
                    13,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 13)
                v16 = decodeNullableSerializableElement(
                    descriptor,
                    14,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 14)
                v17 = decodeNullableSerializableElement(
                    descriptor,
                    15,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 15)
                v18 = decodeNullableSerializableElement(
                    descriptor,
                    16,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 16)
                v19 = decodeNullableSerializableElement(
                    descriptor,
                    17,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 17)
                // Boolean elements such as index 18 are read through BooleanSerializer the same
                // way. A null the format stores still counts as read: v20 stays null, yet bit 18
                // is set. The masks, not the values, record which elements arrived.
                v20 = decodeNullableSerializableElement(
                    descriptor,
                    18,
                    BooleanSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 18)
                v21 = decodeNullableSerializableElement(
                    descriptor,
                    19,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 19)
                v22 = decodeNullableSerializableElement(
                    descriptor,
                    20,
                    BooleanSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 20)
                v23 = decodeNullableSerializableElement(descriptor, 21, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 21)
                // Index 22 fills v25. The index argument and the bit number stay equal (22), while
                // the local's number does not.
                v25 = decodeNullableSerializableElement(
                    descriptor,
                    22,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 22)
                v26 = decodeNullableSerializableElement(
                    descriptor,
                    23,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 23)
                v27 = decodeNullableSerializableElement(
                    descriptor,
                    24,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 24)
                v28 = decodeNullableSerializableElement(
                    descriptor,
                    25,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 25)
                v29 = decodeNullableSerializableElement(
                    descriptor,
                    26,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 26)
                v30 = decodeNullableSerializableElement(
                    descriptor,
                    27,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 27)
                v31 = decodeNullableSerializableElement(
                    descriptor,
                    28,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 28)
                v32 = decodeNullableSerializableElement(descriptor, 29, StringSerializer, null)
                bitMask2 = bitMask2 or (1 shl 29)
                v33 = decodeNullableSerializableElement(
                    descriptor,
                    30,
                    IntSerializer,
                    null
                )
                bitMask2 = bitMask2 or (1 shl 30)
                v34 = decodeNullableSerializableElement(descriptor, 31, StringSerializer, null)
                // Index 31 sets bit 31 with 1 shl 31, the Int sign bit, so after this line
                // bitMask2 is negative. The mask is handled here only as a set of bits, so the
                // sign has no effect on the other bits.
                bitMask2 = bitMask2 or (1 shl 31)
                v35 = decodeNullableSerializableElement(
                    descriptor,
                    32,
                    IntSerializer,
                    null
                )
                // Index 32 starts bitMask3 at bit 0. From here to index 63, the bit number is the
                // index minus 32.
                bitMask3 = bitMask3 or (1 shl 0)
                v36 = decodeNullableSerializableElement(descriptor, 33, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 1)
                v37 = decodeNullableSerializableElement(
                    descriptor,
                    34,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 2)
                v38 = decodeNullableSerializableElement(descriptor, 35, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 3)
                v39 = decodeNullableSerializableElement(descriptor, 36, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 4)
                v40 = decodeNullableSerializableElement(
                    descriptor,
                    37,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 5)
                v41 = decodeNullableSerializableElement(
                    descriptor,
                    38,
                    BooleanSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 6)
                v42 = decodeNullableSerializableElement(
                    descriptor,
                    39,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 7)
                v43 = decodeNullableSerializableElement(
                    descriptor,
                    40,
                    BooleanSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 8)
                v44 = decodeNullableSerializableElement(
                    descriptor,
                    41,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 9)
                v45 = decodeNullableSerializableElement(
                    descriptor,
                    42,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 10)
                v46 = decodeNullableSerializableElement(descriptor, 43, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 11)
                v47 = decodeNullableSerializableElement(
                    descriptor,
                    44,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 12)
                v48 = decodeNullableSerializableElement(
                    descriptor,
                    45,
                    IntSerializer,
                    null
                )
                bitMask3 = bitMask3 or (1 shl 13)
                v49 = decodeNullableSerializableElement(descriptor, 46, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 14)
                v50 = decodeNullableSerializableElement(descriptor, 47, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 15)
                v51 = decodeNullableSerializableElement(descriptor, 48, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 16)
                v52 = decodeNullableSerializableElement(descriptor, 49, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 17)
                v53 = decodeNullableSerializableElement(descriptor, 50, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 18)
                v54 = decodeNullableSerializableElement(descriptor, 51, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 19)
                v55 = decodeNullableSerializableElement(descriptor, 52, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 20)
                v56 = decodeNullableSerializableElement(descriptor, 53, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 21)
                v57 = decodeNullableSerializableElement(descriptor, 54, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 22)
                v58 = decodeNullableSerializableElement(descriptor, 55, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 23)
                v59 = decodeNullableSerializableElement(descriptor, 56, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 24)
                v60 = decodeNullableSerializableElement(descriptor, 57, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 25)
                v61 = decodeNullableSerializableElement(descriptor, 58, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 26)
                v62 = decodeNullableSerializableElement(descriptor, 59, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 27)
                v63 = decodeNullableSerializableElement(descriptor, 60, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 28)
                v65 = decodeNullableSerializableElement(descriptor, 61, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 29)
                v66 = decodeNullableSerializableElement(descriptor, 62, StringSerializer, null)
                bitMask3 = bitMask3 or (1 shl 30)
                v68 = decodeNullableSerializableElement(descriptor, 63, BooleanSerializer, null)
                // Index 63 sets bit 31 of bitMask3 by ORing Integer.MIN_VALUE, which is the same
                // value as the 1 shl 31 used for index 31 in bitMask2.
                bitMask3 = bitMask3 or Integer.MIN_VALUE
                v69 = decodeNullableSerializableElement(descriptor, 64, StringSerializer, null)
                // Index 64 starts bitMask1 at bit 0. For indices 64 to 75 the bit number is the
                // index minus 64; for example, index 70 sets 1 shl 6, which is 64.
                bitMask1 = bitMask1 or (1 shl 0)
                v70 = decodeNullableSerializableElement(descriptor, 65, StringSerializer, null)
                bitMask1 = bitMask1 or (1 shl 1)
                v71 = decodeNullableSerializableElement(descriptor, 66, StringSerializer, null)
                bitMask1 = bitMask1 or (1 shl 2)
                // Indices 67 to 69 are Int elements read with IntSerializer, and they set bits 3
                // to 5 of bitMask1.
                v72 = decodeNullableSerializableElement(descriptor, 67, IntSerializer, null)
                bitMask1 = bitMask1 or (1 shl 3)
                v73 = decodeNullableSerializableElement(descriptor, 68, IntSerializer, null)
                bitMask1 = bitMask1 or (1 shl 4)
                v74 = decodeNullableSerializableElement(descriptor, 69, IntSerializer, null)
                bitMask1 = bitMask1 or (1 shl 5)
                v75 = decodeNullableSerializableElement(descriptor, 70, BooleanSerializer, null)
                bitMask1 = bitMask1 or (1 shl 6)
                v76 = decodeNullableSerializableElement(descriptor, 71, IntSerializer, null)
                bitMask1 = bitMask1 or (1 shl 7)
                v77 = decodeNullableSerializableElement(descriptor, 72, StringSerializer, null)
                bitMask1 = bitMask1 or (1 shl 8)
                v78 = decodeNullableSerializableElement(descriptor, 73, StringSerializer, null)
                bitMask1 = bitMask1 or (1 shl 9)
                v79 = decodeNullableSerializableElement(descriptor, 74, IntSerializer, null)
                bitMask1 = bitMask1 or (1 shl 10)
                v80 = decodeNullableSerializableElement(descriptor, 75, IntSerializer, null)
                // Index 75 sets bit 11, the highest bit bitMask1 ever receives, which is why a
                // full read leaves it at 4095.
                bitMask1 = bitMask1 or (1 shl 11)
            } else {
                // On the index-driven path, the decoder names each element as it finds it, in any
                // order, and may skip elements. Skipped elements keep null values and zero bits.
                var done = false
                while (!done) {
                    // decodeElementIndex returns the next element's index, or -1
                    // (CompositeDecoder.DECODE_DONE) once the structure has no more elements. The
                    // loop runs until that -1 sets done.
                    val index = decodeElementIndex(descriptor)
                    // Each branch reads exactly one element and sets exactly one bit. Any index
                    // outside -1 to 75 falls to the final branch, which throws
                    // UnknownFieldException with that index; the read stops there and endStructure
                    // is never reached.
                    when (index) {
                        -1 -> done = true
                        // These branches mirror the sequential reads one for one, so a branch's
                        // index, serializer and bit must stay identical to the matching line in
                        // the sequential block.
                        0 -> {
                            // Index 0 again uses decodeStringElement, which takes no previous
                            // value. If the format repeats index 0, the later string replaces the
                            // earlier one.
                            v1 = decodeStringElement(descriptor, 0)
                            bitMask2 = bitMask2 or (1 shl 0)
                        }

                        1 -> {
                            // Here the current v3 is passed as the previous value, so if the
                            // format sends index 1 twice, the second read has the first value in
                            // hand. The result is assigned back, and the bit, already set, stays
                            // set.
                            v3 = decodeNullableSerializableElement(descriptor, 1, StringSerializer, v3)
                            bitMask2 = bitMask2 or (1 shl 1)
                        }

                        2 -> {
                            v4 = decodeNullableSerializableElement(descriptor, 2, IntSerializer, v4)
                            bitMask2 = bitMask2 or (1 shl 2)
                        }

                        3 -> {
                            v5 = decodeNullableSerializableElement(descriptor, 3, IntSerializer, v5)
                            bitMask2 = bitMask2 or (1 shl 3)
                        }

                        4 -> {
                            v6 = decodeNullableSerializableElement(descriptor, 4, StringSerializer, v6)
                            bitMask2 = bitMask2 or (1 shl 4)
                        }

                        5 -> {
                            v7 = decodeNullableSerializableElement(descriptor, 5, StringSerializer, v7)
                            bitMask2 = bitMask2 or (1 shl 5)
                        }

                        6 -> {
                            v8 = decodeNullableSerializableElement(descriptor, 6, StringSerializer, v8)
                            bitMask2 = bitMask2 or (1 shl 6)
                        }

                        7 -> {
                            v9 = decodeNullableSerializableElement(descriptor, 7, IntSerializer, v9)
                            bitMask2 = bitMask2 or (1 shl 7)
                        }

                        8 -> {
                            v10 = decodeNullableSerializableElement(descriptor, 8, IntSerializer, v10)
                            bitMask2 = bitMask2 or (1 shl 8)
                        }

                        9 -> {
                            v11 = decodeNullableSerializableElement(descriptor, 9, StringSerializer, v11)
                            bitMask2 = bitMask2 or (1 shl 9)
                        }

                        10 -> {
                            // The list also receives its current value as the previous one. A
                            // format may use this to combine repeated occurrences of index 10 into
                            // one list instead of keeping only the last.
                            v12 = decodeSerializableElement(
                                descriptor,
                                10,
                                ArrayListSerializer(ResponseSerializer),
                                v12
                            )
                            bitMask2 = bitMask2 or (1 shl 10)
                        }

                        11 -> {
                            v13 = decodeNullableSerializableElement(descriptor, 11, StringSerializer, v13)
                            bitMask2 = bitMask2 or (1 shl 11)
                        }

                        12 -> {
                            v14 = decodeNullableSerializableElement(descriptor, 12, IntSerializer, v14)
                            bitMask2 = bitMask2 or (1 shl 12)
                        }

                        13 -> {
                            v15 = decodeNullableSerializableElement(descriptor, 13, IntSerializer, v15)
                            bitMask2 = bitMask2 or (1 shl 13)
                        }

                        14 -> {
                            v16 = decodeNullableSerializableElement(descriptor, 14, IntSerializer, v16)
                            bitMask2 = bitMask2 or (1 shl 14)
                        }

                        15 -> {
                            v17 = decodeNullableSerializableElement(descriptor, 15, IntSerializer, v17)
                            bitMask2 = bitMask2 or (1 shl 15)
                        }

                        16 -> {
                            v18 = decodeNullableSerializableElement(descriptor, 16, IntSerializer, v18)
                            bitMask2 = bitMask2 or (1 shl 16)
                        }

                        17 -> {
                            v19 = decodeNullableSerializableElement(descriptor, 17, IntSerializer, v19)
                            bitMask2 = bitMask2 or (1 shl 17)
                        }

                        18 -> {
                            v20 = decodeNullableSerializableElement(descriptor, 18, BooleanSerializer, v20)
                            bitMask2 = bitMask2 or (1 shl 18)
                        }

                        19 -> {
                            v21 = decodeNullableSerializableElement(descriptor, 19, IntSerializer, v21)
                            bitMask2 = bitMask2 or (1 shl 19)
                        }

                        20 -> {
                            v22 = decodeNullableSerializableElement(descriptor, 20, BooleanSerializer, v22)
                            bitMask2 = bitMask2 or (1 shl 20)
                        }

                        21 -> {
                            v23 = decodeNullableSerializableElement(descriptor, 21, StringSerializer, v23)
                            bitMask2 = bitMask2 or (1 shl 21)
                        }

                        22 -> {
                            v25 = decodeNullableSerializableElement(descriptor, 22, IntSerializer, v25)
                            bitMask2 = bitMask2 or (1 shl 22)
                        }

                        23 -> {
                            v26 = decodeNullableSerializableElement(descriptor, 23, IntSerializer, v26)
                            bitMask2 = bitMask2 or (1 shl 23)
                        }

                        24 -> {
                            v27 = decodeNullableSerializableElement(descriptor, 24, IntSerializer, v27)
                            bitMask2 = bitMask2 or (1 shl 24)
                        }

                        25 -> {
                            v28 = decodeNullableSerializableElement(descriptor, 25, IntSerializer, v28)
                            bitMask2 = bitMask2 or (1 shl 25)
                        }

                        26 -> {
                            v29 = decodeNullableSerializableElement(descriptor, 26, IntSerializer, v29)
                            bitMask2 = bitMask2 or (1 shl 26)
                        }

                        27 -> {
                            v30 = decodeNullableSerializableElement(descriptor, 27, IntSerializer, v30)
                            bitMask2 = bitMask2 or (1 shl 27)
                        }

                        28 -> {
                            v31 = decodeNullableSerializableElement(descriptor, 28, IntSerializer, v31)
                            bitMask2 = bitMask2 or (1 shl 28)
                        }

                        29 -> {
                            v32 = decodeNullableSerializableElement(descriptor, 29, StringSerializer, v32)
                            bitMask2 = bitMask2 or (1 shl 29)
                        }

                        30 -> {
                            v33 = decodeNullableSerializableElement(descriptor, 30, IntSerializer, v33)
                            bitMask2 = bitMask2 or (1 shl 30)
                        }

                        31 -> {
                            v34 = decodeNullableSerializableElement(descriptor, 31, StringSerializer, v34)
                            // As on the sequential path, index 31 sets the sign bit of bitMask2.
                            bitMask2 = bitMask2 or (1 shl 31)
                        }

                        32 -> {
                            v35 = decodeNullableSerializableElement(
                                descriptor,
                                32,
                                IntSerializer,
                                v35
                            )
                            // From index 32 on, the bits move to bitMask3, starting with bit 0 for
                            // index 32.
                            bitMask3 = bitMask3 or (1 shl 0)
                        }

                        33 -> {
                            v36 = decodeNullableSerializableElement(descriptor, 33, StringSerializer, v36)
                            bitMask3 = bitMask3 or (1 shl 1)
                        }

                        34 -> {
                            v37 = decodeNullableSerializableElement(
                                descriptor,
                                34,
                                IntSerializer,
                                v37
                            )
                            bitMask3 = bitMask3 or (1 shl 2)
                        }

                        35 -> {
                            v38 = decodeNullableSerializableElement(descriptor, 35, StringSerializer, v38)
                            bitMask3 = bitMask3 or (1 shl 3)
                        }

                        36 -> {
                            v39 = decodeNullableSerializableElement(descriptor, 36, StringSerializer, v39)
                            bitMask3 = bitMask3 or (1 shl 4)
                        }

                        37 -> {
                            v40 = decodeNullableSerializableElement(
                                descriptor,
                                37,
                                IntSerializer,
                                v40
                            )
                            bitMask3 = bitMask3 or (1 shl 5)
                        }

                        38 -> {
                            v41 = decodeNullableSerializableElement(descriptor, 38, BooleanSerializer, v41)
                            bitMask3 = bitMask3 or (1 shl 6)
                        }

                        39 -> {
                            v42 = decodeNullableSerializableElement(
                                descriptor,
                                39,
                                IntSerializer,
                                v42
                            )
                            bitMask3 = bitMask3 or (1 shl 7)
                        }

                        40 -> {
                            // Index 40 sets 1 shl 8 (40 minus 32), the value 256, in bitMask3. If
                            // index 40 is seen twice, the second OR leaves the mask unchanged
                            // because the bit is already set.
                            v43 = decodeNullableSerializableElement(descriptor, 40, BooleanSerializer, v43)
                            bitMask3 = bitMask3 or (1 shl 8)
                        }

                        41 -> {
                            v44 = decodeNullableSerializableElement(
                                descriptor,
                                41,
                                IntSerializer,
                                v44
                            )
                            bitMask3 = bitMask3 or (1 shl 9)
                        }

                        42 -> {
                            v45 = decodeNullableSerializableElement(
                                descriptor,
                                42,
                                IntSerializer,
                                v45
                            )
                            bitMask3 = bitMask3 or (1 shl 10)
                        }

                        43 -> {
                            v46 = decodeNullableSerializableElement(descriptor, 43, StringSerializer, v46)
                            bitMask3 = bitMask3 or (1 shl 11)
                        }

                        44 -> {
                            v47 = decodeNullableSerializableElement(
                                descriptor,
                                44,
                                IntSerializer,
                                v47
                            )
                            bitMask3 = bitMask3 or (1 shl 12)
                        }

                        45 -> {
                            v48 = decodeNullableSerializableElement(
                                descriptor,
                                45,
                                IntSerializer,
                                v48
                            )
                            bitMask3 = bitMask3 or (1 shl 13)
                        }

                        46 -> {
                            v49 = decodeNullableSerializableElement(descriptor, 46, StringSerializer, v49)
                            bitMask3 = bitMask3 or (1 shl 14)
                        }

                        47 -> {
                            v50 = decodeNullableSerializableElement(descriptor, 47, StringSerializer, v50)
                            bitMask3 = bitMask3 or (1 shl 15)
                        }

                        48 -> {
                            v51 = decodeNullableSerializableElement(descriptor, 48, StringSerializer, v51)
                            bitMask3 = bitMask3 or (1 shl 16)
                        }

                        49 -> {
                            v52 = decodeNullableSerializableElement(descriptor, 49, StringSerializer, v52)
                            bitMask3 = bitMask3 or (1 shl 17)
                        }

                        50 -> {
                            v53 = decodeNullableSerializableElement(descriptor, 50, StringSerializer, v53)
                            bitMask3 = bitMask3 or (1 shl 18)
                        }

                        51 -> {
                            v54 = decodeNullableSerializableElement(descriptor, 51, StringSerializer, v54)
                            bitMask3 = bitMask3 or (1 shl 19)
                        }

                        52 -> {
                            v55 = decodeNullableSerializableElement(descriptor, 52, StringSerializer, v55)
                            bitMask3 = bitMask3 or (1 shl 20)
                        }

                        53 -> {
                            v56 = decodeNullableSerializableElement(descriptor, 53, StringSerializer, v56)
                            bitMask3 = bitMask3 or (1 shl 21)
                        }

                        54 -> {
                            v57 = decodeNullableSerializableElement(descriptor, 54, StringSerializer, v57)
                            bitMask3 = bitMask3 or (1 shl 22)
                        }

                        55 -> {
                            v58 = decodeNullableSerializableElement(descriptor, 55, StringSerializer, v58)
                            bitMask3 = bitMask3 or (1 shl 23)
                        }

                        56 -> {
                            v59 = decodeNullableSerializableElement(descriptor, 56, StringSerializer, v59)
                            bitMask3 = bitMask3 or (1 shl 24)
                        }

                        57 -> {
                            v60 = decodeNullableSerializableElement(descriptor, 57, StringSerializer, v60)
                            bitMask3 = bitMask3 or (1 shl 25)
                        }

                        58 -> {
                            v61 = decodeNullableSerializableElement(descriptor, 58, StringSerializer, v61)
                            bitMask3 = bitMask3 or (1 shl 26)
                        }

                        59 -> {
                            v62 = decodeNullableSerializableElement(descriptor, 59, StringSerializer, v62)
                            bitMask3 = bitMask3 or (1 shl 27)
                        }

                        60 -> {
                            v63 = decodeNullableSerializableElement(descriptor, 60, StringSerializer, v63)
                            bitMask3 = bitMask3 or (1 shl 28)
                        }

                        61 -> {
                            v65 = decodeNullableSerializableElement(descriptor, 61, StringSerializer, v65)
                            bitMask3 = bitMask3 or (1 shl 29)
                        }

                        62 -> {
                            v66 = decodeNullableSerializableElement(descriptor, 62, StringSerializer, v66)
                            bitMask3 = bitMask3 or (1 shl 30)
                        }

                        63 -> {
                            v68 = decodeNullableSerializableElement(descriptor, 63, BooleanSerializer, v68)
                            // Index 63 marks bit 31 of bitMask3 with Integer.MIN_VALUE, which
                            // equals 1 shl 31.
                            bitMask3 = bitMask3 or Integer.MIN_VALUE
                        }

                        64 -> {
                            v69 = decodeNullableSerializableElement(descriptor, 64, StringSerializer, v69)
                            // Index 64 is bit 0 of bitMask1. A read that sees only indices 0 and
                            // 64 ends with bitMask2 = 1, bitMask3 = 0 and bitMask1 = 1.
                            bitMask1 = bitMask1 or (1 shl 0)
                        }

                        65 -> {
                            v70 = decodeNullableSerializableElement(descriptor, 65, StringSerializer, v70)
                            bitMask1 = bitMask1 or (1 shl 1)
                        }

                        66 -> {
                            v71 = decodeNullableSerializableElement(descriptor, 66, StringSerializer, v71)
                            bitMask1 = bitMask1 or (1 shl 2)
                        }

                        67 -> {
                            v72 = decodeNullableSerializableElement(descriptor, 67, IntSerializer, v72)
                            bitMask1 = bitMask1 or (1 shl 3)
                        }

                        68 -> {
                            v73 = decodeNullableSerializableElement(descriptor, 68, IntSerializer, v73)
                            bitMask1 = bitMask1 or (1 shl 4)
                        }

                        69 -> {
                            v74 = decodeNullableSerializableElement(descriptor, 69, IntSerializer, v74)
                            bitMask1 = bitMask1 or (1 shl 5)
                        }

                        70 -> {
                            v75 = decodeNullableSerializableElement(descriptor, 70, BooleanSerializer, v75)
                            bitMask1 = bitMask1 or (1 shl 6)
                        }

                        71 -> {
                            v76 = decodeNullableSerializableElement(descriptor, 71, IntSerializer, v76)
                            bitMask1 = bitMask1 or (1 shl 7)
                        }

                        72 -> {
                            v77 = decodeNullableSerializableElement(descriptor, 72, StringSerializer, v77)
                            bitMask1 = bitMask1 or (1 shl 8)
                        }

                        73 -> {
                            v78 = decodeNullableSerializableElement(descriptor, 73, StringSerializer, v78)
                            bitMask1 = bitMask1 or (1 shl 9)
                        }

                        74 -> {
                            v79 = decodeNullableSerializableElement(descriptor, 74, IntSerializer, v79)
                            bitMask1 = bitMask1 or (1 shl 10)
                        }

                        75 -> {
                            v80 = decodeNullableSerializableElement(descriptor, 75, IntSerializer, v80)
                            // Index 75, the last element, sets bit 11 of bitMask1 (2048).
                            bitMask1 = bitMask1 or (1 shl 11)
                        }

                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Runs on both paths, and only after every element has been consumed, so the decoder
            // can close the composite it opened. This method does not itself reject a read that
            // lacks index 0 or 10; their bits simply stay zero.
            endStructure(descriptor)
            // Passes the masks in index order: bitMask2 (indices 0 to 31), bitMask3 (32 to 63),
            // then bitMask1 (64 to 75). The 76 values follow in index order, then a trailing null.
            // The arguments must match the constructor's parameter order exactly, because long
            // runs of values share a type, so a swap could compile yet put a value in the wrong
            // field.
            CoreConfig(
                bitMask2,
                bitMask3,
                bitMask1,
                v1,
                v3,
                v4,
                v5,
                v6,
                v7,
                v8,
                v9,
                v10,
                v11,
                v12,
                v13,
                v14,
                v15,
                v16,
                v17,
                v18,
                v19,
                v20,
                v21,
                v22,
                v23,
                v25,
                v26,
                v27,
                v28,
                v29,
                v30,
                v31,
                v32,
                v33,
                v34,
                v35,
                v36,
                v37,
                v38,
                v39,
                v40,
                v41,
                v42,
                v43,
                v44,
                v45,
                v46,
                v47,
                v48,
                v49,
                v50,
                v51,
                v52,
                v53,
                v54,
                v55,
                v56,
                v57,
                v58,
                v59,
                v60,
                v61,
                v62,
                v63,
                v65,
                v66,
                v68,
                v69,
                v70,
                v71,
                v72,
                v73,
                v74,
                v75,
                v76,
                v77,
                v78,
                v79,
                v80,
                null
            )
        }
    }

    /**
     * Writes a CoreConfig by opening a composite for the same descriptor and handing the value,
     * the composite encoder and the descriptor to CoreConfig's write$Self, which emits the
     * elements. Unlike deserialize, no per-element logic lives here.
     */
    override fun serialize(encoder: Encoder, value: CoreConfig) {
        // Same single read of the descriptor as in deserialize, so write$Self and endStructure
        // receive the very object that beginStructure got.
        val descriptor = descriptor
        // Opens the composite, and run makes the returned CompositeEncoder the receiver, so this
        // in the next call refers to it.
        encoder.beginStructure(descriptor).run {
            // Must run between beginStructure and endStructure, because it writes elements into
            // the open composite.
            CoreConfig.`write$Self`(value, this, descriptor)
            // Ends the composite after all elements are written, letting the format close the
            // structure.
            endStructure(descriptor)
        }
    }
}
