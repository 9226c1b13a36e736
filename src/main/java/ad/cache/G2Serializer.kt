/*
 * Converts an AdUnitConfig to and from kotlinx.serialization formats as one structure of 86
 * optional elements, indexed 0 to 85. The companion creates the single instance and the shared
 * descriptor. childSerializers gives the serializer for each index, and deserialize reads the
 * elements either in fixed order or in whatever order the decoder reports indices. While reading,
 * it records in three Int bit masks which indices were present, then passes those masks and the
 * values to an AdUnitConfig constructor; serialize hands the writing to AdUnitConfig.write$Self.
 * Adding, removing or moving an element means changing the descriptor, childSerializers, both
 * decode branches, the masks and the constructor call together.
 */
package ad.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.DoubleSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import tech.jalvalor.core_sdk.core.AdUnitConfig

/**
 * The constructor is private, so the companion's init block creates the only instance; callers
 * reach it through G2Serializer.instance.
 */
public class G2Serializer private constructor() : GeneratedSerializer<AdUnitConfig> {
    /**
     * Each call returns the same companion-held descriptor, so every decode and encode step below
     * addresses elements through one shared index layout.
     */
    public override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    /**
     * Position in this array must equal the element index in the descriptor and in deserialize:
     * entry 16 is the CoreG1Serializer-backed list that deserialize reads at index 16, and entry
     * 40 is the Long read at index 40. Each call builds a new array and new list serializer
     * instances. Element 7 is the only entry built with SerializerUtil.create.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        DoubleSerializer,
        DoubleSerializer,
        SerializerUtil.create(StringSerializer, "typeSerial0", StringSerializer),
        CopyOnWriteListSerializer(IntSerializer),
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer,
        CopyOnWriteListSerializer(CoreG1Serializer.instance),
        IntSerializer,
        IntSerializer,
        IntSerializer,
        BooleanSerializer,
        IntSerializer,
        BooleanSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        CopyOnWriteListSerializer(IntSerializer),
        CopyOnWriteListSerializer(DoubleSerializer),
        StringSerializer,
        IntSerializer,
        LongSerializer,
        IntSerializer,
        IntSerializer,
        StringSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        IntSerializer,
        DoubleSerializer,
        DoubleSerializer,
        DoubleSerializer,
        DoubleSerializer,
        DoubleSerializer,
        DoubleSerializer,
        BooleanSerializer,
        DoubleSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        StringSerializer,
        BooleanSerializer,
        BooleanSerializer,
        BooleanSerializer,
        CopyOnWriteListSerializer(LongSerializer),
        LongSerializer,
        IntSerializer,
        DoubleSerializer,
        BooleanSerializer,
        IntSerializer,
        StringSerializer,
        StringSerializer,
        DoubleSerializer,
        IntSerializer
    )

    /**
     * Deserializes data of [AdUnitConfig] from the given [decoder].
     */
    public override fun deserialize(decoder: Decoder): AdUnitConfig {
        // Controls the index-driven loop in the else branch; it is set false only when the decoder
        // reports index -1.
        var readAll: Boolean
        // Bit masks of the decoded elements: indices 0-31, 32-63 and 64-85
        var seen0: Int = 0
        // Bit n of this mask stands for element index 32 + n, so index 40 sets bit 8, which is the
        // value 256.
        var seen1: Int = 0
        // Bit n of this mask stands for element index 64 + n; only bits 0 to 21 are ever set,
        // because the highest index is 85.
        var seen2: Int = 0
        // Each local holds one element, in index order starting with index 0 here. Nullable
        // strings and objects start as null, numbers as 0 or 0.0, and booleans as false. Any index
        // the input never supplies keeps this starting value, and that value is still passed to
        // the constructor, with its mask bit left clear.
        var a: String? = null
        var b: String? = null
        var c: String? = null
        var d: String? = null
        var e: String? = null
        var f: Double = 0.0
        var g: Double = 0.0
        // Index 7 and the other list-typed indices (8, 16, 36, 37, 76) are held as Any? because
        // decodeSerializableElement returns the serializer's type. They are cast to the AdItemList
        // types only when the constructor is called.
        var h: Any? = null
        var i: Any? = null
        var j: Int = 0
        var k: Int = 0
        var l: Int = 0
        var m: Int = 0
        var n: String? = null
        var o: Int = 0
        var p: Int = 0
        var q: Any? = null
        var r: Int = 0
        var s: Int = 0
        var t: Int = 0
        var u: Boolean = false
        var v: Int = 0
        var w: Boolean = false
        var x: String? = null
        // Index 24 is held in z; no local is named y, so the names here do not step evenly with
        // the indices.
        var z: Int = 0
        var aa: Int = 0
        var ab: Int = 0
        var ac: Int = 0
        var ad: Int = 0
        var ae: Int = 0
        var af: String? = null
        var ag: Int = 0
        var ah: String? = null
        var ai: Int = 0
        var aj: String? = null
        var ak: Int = 0
        var al: Any? = null
        var am: Any? = null
        var an: String? = null
        var ao: Int = 0
        // Index 40 is the first Long element; it is named aq, and the next local, at, holds index
        // 41.
        var aq: Long = 0L
        var at: Int = 0
        var au: Int = 0
        var av: String? = null
        var aw: Int = 0
        var ax: Int = 0
        var ay: Int = 0
        var az: Int = 0
        var ba: Double = 0.0
        var bb: Double = 0.0
        var bc: Double = 0.0
        var bd: Double = 0.0
        var be: Double = 0.0
        var bf: Double = 0.0
        var bg: Boolean = false
        var bh: Double = 0.0
        var bi: String? = null
        var bj: String? = null
        var bk: String? = null
        var bl: String? = null
        var bm: String? = null
        var bn: String? = null
        var bo: String? = null
        var bp: String? = null
        var bq: String? = null
        var br: String? = null
        var bs: String? = null
        var bt: String? = null
        var bu: String? = null
        var bv: String? = null
        var bw: String? = null
        var bx: String? = null
        // Index 72 is held in cc, directly after bx at index 71.
        var cc: String? = null
        var cd: Boolean = false
        var ce: Boolean = false
        var cf: Boolean = false
        var cg: Any? = null
        var ch: Long = 0L
        var ci: Int = 0
        var cj: Double = 0.0
        var ck: Boolean = false
        var cl: Int = 0
        var cm: String? = null
        var cn: String? = null
        var co: Double = 0.0
        var cp: Int = 0
        // Opens the composite decoder for this descriptor; every element read below goes through
        // it, and it must be closed by endStructure after the last read.
        val structDecoder = decoder.beginStructure(this.descriptor)
        // When the format promises that all elements arrive in declaration order, this branch
        // reads indices 0 to 85 one after another without asking for an index. Otherwise the loop
        // in the else branch asks the decoder which index comes next.
        if (structDecoder.decodeSequentially()) {
            // Each read names the index it expects; the type of read must match the serializer at
            // that position in childSerializers, which is a String for index 0.
            a = structDecoder.decodeStringElement(this.descriptor, 0)
            b = structDecoder.decodeStringElement(this.descriptor, 1)
            c = structDecoder.decodeStringElement(this.descriptor, 2)
            d = structDecoder.decodeStringElement(this.descriptor, 3)
            e = structDecoder.decodeStringElement(this.descriptor, 4)
            f = structDecoder.decodeDoubleElement(this.descriptor, 5)
            g = structDecoder.decodeDoubleElement(this.descriptor, 6)
            // In this branch each structured element gets null as its previous value, because it
            // is read exactly once.
            h = structDecoder.decodeSerializableElement(
                this.descriptor,
                7,
                SerializerUtil.create(StringSerializer, "typeSerial0", StringSerializer),
                null
            )
            // Index 8 is a list of Int decoded through CopyOnWriteListSerializer wrapping
            // IntSerializer, matching entry 8 of childSerializers.
            i = structDecoder.decodeSerializableElement(
                this.descriptor,
                8,
                CopyOnWriteListSerializer(IntSerializer),
                null
            )
            j = structDecoder.decodeIntElement(this.descriptor, 9)
            k = structDecoder.decodeIntElement(this.descriptor, 10)
            l = structDecoder.decodeIntElement(this.descriptor, 11)
            m = structDecoder.decodeIntElement(this.descriptor, 12)
            n = structDecoder.decodeStringElement(this.descriptor, 13)
            o = structDecoder.decodeIntElement(this.descriptor, 14)
            p = structDecoder.decodeIntElement(this.descriptor, 15)
            // Index 16 is the only list whose items are decoded by CoreG1Serializer.instance; the
            // same serializer appears at position 16 of childSerializers.
            q = structDecoder.decodeSerializableElement(
                this.descriptor,
                16,
                CopyOnWriteListSerializer(CoreG1Serializer.instance),
                null
            )
            r = structDecoder.decodeIntElement(this.descriptor, 17)
            s = structDecoder.decodeIntElement(this.descriptor, 18)
            t = structDecoder.decodeIntElement(this.descriptor, 19)
            u = structDecoder.decodeBooleanElement(this.descriptor, 20)
            v = structDecoder.decodeIntElement(this.descriptor, 21)
            w = structDecoder.decodeBooleanElement(this.descriptor, 22)
            x = structDecoder.decodeStringElement(this.descriptor, 23)
            z = structDecoder.decodeIntElement(this.descriptor, 24)
            aa = structDecoder.decodeIntElement(this.descriptor, 25)
            ab = structDecoder.decodeIntElement(this.descriptor, 26)
            ac = structDecoder.decodeIntElement(this.descriptor, 27)
            ad = structDecoder.decodeIntElement(this.descriptor, 28)
            ae = structDecoder.decodeIntElement(this.descriptor, 29)
            af = structDecoder.decodeStringElement(this.descriptor, 30)
            ag = structDecoder.decodeIntElement(this.descriptor, 31)
            ah = structDecoder.decodeStringElement(this.descriptor, 32)
            ai = structDecoder.decodeIntElement(this.descriptor, 33)
            aj = structDecoder.decodeStringElement(this.descriptor, 34)
            ak = structDecoder.decodeIntElement(this.descriptor, 35)
            al = structDecoder.decodeSerializableElement(
                this.descriptor,
                36,
                CopyOnWriteListSerializer(IntSerializer),
                null
            )
            am = structDecoder.decodeSerializableElement(
                this.descriptor,
                37,
                CopyOnWriteListSerializer(DoubleSerializer),
                null
            )
            an = structDecoder.decodeStringElement(this.descriptor, 38)
            ao = structDecoder.decodeIntElement(this.descriptor, 39)
            // Index 40 is read as a Long; reading it with decodeIntElement would not match the
            // Long serializer at this position.
            aq = structDecoder.decodeLongElement(this.descriptor, 40)
            at = structDecoder.decodeIntElement(this.descriptor, 41)
            au = structDecoder.decodeIntElement(this.descriptor, 42)
            av = structDecoder.decodeStringElement(this.descriptor, 43)
            aw = structDecoder.decodeIntElement(this.descriptor, 44)
            ax = structDecoder.decodeIntElement(this.descriptor, 45)
            ay = structDecoder.decodeIntElement(this.descriptor, 46)
            az = structDecoder.decodeIntElement(this.descriptor, 47)
            ba = structDecoder.decodeDoubleElement(this.descriptor, 48)
            bb = structDecoder.decodeDoubleElement(this.descriptor, 49)
            bc = structDecoder.decodeDoubleElement(this.descriptor, 50)
            bd = structDecoder.decodeDoubleElement(this.descriptor, 51)
            be = structDecoder.decodeDoubleElement(this.descriptor, 52)
            bf = structDecoder.decodeDoubleElement(this.descriptor, 53)
            bg = structDecoder.decodeBooleanElement(this.descriptor, 54)
            bh = structDecoder.decodeDoubleElement(this.descriptor, 55)
            bi = structDecoder.decodeStringElement(this.descriptor, 56)
            bj = structDecoder.decodeStringElement(this.descriptor, 57)
            bk = structDecoder.decodeStringElement(this.descriptor, 58)
            bl = structDecoder.decodeStringElement(this.descriptor, 59)
            bm = structDecoder.decodeStringElement(this.descriptor, 60)
            bn = structDecoder.decodeStringElement(this.descriptor, 61)
            bo = structDecoder.decodeStringElement(this.descriptor, 62)
            bp = structDecoder.decodeStringElement(this.descriptor, 63)
            bq = structDecoder.decodeStringElement(this.descriptor, 64)
            br = structDecoder.decodeStringElement(this.descriptor, 65)
            bs = structDecoder.decodeStringElement(this.descriptor, 66)
            bt = structDecoder.decodeStringElement(this.descriptor, 67)
            bu = structDecoder.decodeStringElement(this.descriptor, 68)
            bv = structDecoder.decodeStringElement(this.descriptor, 69)
            bw = structDecoder.decodeStringElement(this.descriptor, 70)
            bx = structDecoder.decodeStringElement(this.descriptor, 71)
            cc = structDecoder.decodeStringElement(this.descriptor, 72)
            cd = structDecoder.decodeBooleanElement(this.descriptor, 73)
            ce = structDecoder.decodeBooleanElement(this.descriptor, 74)
            cf = structDecoder.decodeBooleanElement(this.descriptor, 75)
            // Index 76 is a list of Long, the last structured element; the scalar elements 77 to
            // 85 follow it.
            cg = structDecoder.decodeSerializableElement(
                this.descriptor,
                76,
                CopyOnWriteListSerializer(LongSerializer),
                null
            )
            ch = structDecoder.decodeLongElement(this.descriptor, 77)
            ci = structDecoder.decodeIntElement(this.descriptor, 78)
            cj = structDecoder.decodeDoubleElement(this.descriptor, 79)
            ck = structDecoder.decodeBooleanElement(this.descriptor, 80)
            cl = structDecoder.decodeIntElement(this.descriptor, 81)
            cm = structDecoder.decodeStringElement(this.descriptor, 82)
            cn = structDecoder.decodeStringElement(this.descriptor, 83)
            co = structDecoder.decodeDoubleElement(this.descriptor, 84)
            cp = structDecoder.decodeIntElement(this.descriptor, 85)
            // All 32 bits set, so -1 marks indices 0 to 31 as present; seen1 below covers indices
            // 32 to 63 the same way.
            seen0 = -1
            seen1 = -1
            // 4194303 is 2^22 - 1, which sets bits 0 to 21 and marks indices 64 to 85 as present.
            // No higher bit is set because no index above 85 exists.
            seen2 = 4194303
        } else {
            // In this branch elements may come in any order, may repeat, or may be missing; the
            // loop keeps reading until the decoder signals the end.
            readAll = true

            while (readAll) {
                // The decoder returns the index of the next element it found, or -1 when the
                // structure has no more elements.
                val index = structDecoder.decodeElementIndex(this.descriptor)

                // Index -1 ends the loop, and 0 to 85 each read one element and set its mask bit.
                // Any other index throws UnknownFieldException and leaves the structure
                // unfinished. If an index repeats, the later primitive value overwrites the
                // earlier one, and the mask bit, already set, stays set.
                when (index) {
                    -1 -> readAll = false
                    0 -> {
                        a = structDecoder.decodeStringElement(this.descriptor, 0)
                        // Index k below 32 sets bit k of seen0, so index 0 sets 1, index 4 sets 16
                        // and index 9 sets 512.
                        seen0 = seen0 or 1
                    }

                    1 -> {
                        b = structDecoder.decodeStringElement(this.descriptor, 1)
                        seen0 = seen0 or 2
                    }

                    2 -> {
                        c = structDecoder.decodeStringElement(this.descriptor, 2)
                        seen0 = seen0 or 4
                    }

                    3 -> {
                        d = structDecoder.decodeStringElement(this.descriptor, 3)
                        seen0 = seen0 or 8
                    }

                    4 -> {
                        e = structDecoder.decodeStringElement(this.descriptor, 4)
                        seen0 = seen0 or 16
                    }

                    5 -> {
                        f = structDecoder.decodeDoubleElement(this.descriptor, 5)
                        seen0 = seen0 or 32
                    }

                    6 -> {
                        g = structDecoder.decodeDoubleElement(this.descriptor, 6)
                        seen0 = seen0 or 64
                    }

                    7 -> {
                        // Here the current value of h is passed as the previous value, so if index
                        // 7 appears more than once, its serializer receives what was read before;
                        // what it does with that value depends on that serializer.
                        h = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            7,
                            SerializerUtil.create(StringSerializer, "typeSerial0", StringSerializer),
                            h
                        )
                        seen0 = seen0 or 128
                    }

                    8 -> {
                        // As with index 7, a repeated index 8 hands the list read earlier back to
                        // the list serializer as its previous value.
                        i = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            8,
                            CopyOnWriteListSerializer(IntSerializer),
                            i
                        )
                        seen0 = seen0 or 256
                    }

                    9 -> {
                        j = structDecoder.decodeIntElement(this.descriptor, 9)
                        seen0 = seen0 or 512
                    }

                    10 -> {
                        k = structDecoder.decodeIntElement(this.descriptor, 10)
                        seen0 = seen0 or 1024
                    }

                    11 -> {
                        l = structDecoder.decodeIntElement(this.descriptor, 11)
                        seen0 = seen0 or 2048
                    }

                    12 -> {
                        m = structDecoder.decodeIntElement(this.descriptor, 12)
                        seen0 = seen0 or 4096
                    }

                    13 -> {
                        n = structDecoder.decodeStringElement(this.descriptor, 13)
                        seen0 = seen0 or 8192
                    }

                    14 -> {
                        o = structDecoder.decodeIntElement(this.descriptor, 14)
                        seen0 = seen0 or 16384
                    }

                    15 -> {
                        p = structDecoder.decodeIntElement(this.descriptor, 15)
                        seen0 = seen0 or 32768
                    }

                    16 -> {
                        // Index 16 also passes its earlier value along, so a repeated entry is
                        // decoded with the first result available to CoreG1Serializer's list
                        // wrapper.
                        q = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            16,
                            CopyOnWriteListSerializer(CoreG1Serializer.instance),
                            q
                        )
                        seen0 = seen0 or 65536
                    }

                    17 -> {
                        r = structDecoder.decodeIntElement(this.descriptor, 17)
                        seen0 = seen0 or 131072
                    }

                    18 -> {
                        s = structDecoder.decodeIntElement(this.descriptor, 18)
                        seen0 = seen0 or 262144
                    }

                    19 -> {
                        t = structDecoder.decodeIntElement(this.descriptor, 19)
                        seen0 = seen0 or 524288
                    }

                    20 -> {
                        u = structDecoder.decodeBooleanElement(this.descriptor, 20)
                        seen0 = seen0 or 1048576
                    }

                    21 -> {
                        v = structDecoder.decodeIntElement(this.descriptor, 21)
                        seen0 = seen0 or 2097152
                    }

                    22 -> {
                        w = structDecoder.decodeBooleanElement(this.descriptor, 22)
                        seen0 = seen0 or 4194304
                    }

                    23 -> {
                        x = structDecoder.decodeStringElement(this.descriptor, 23)
                        seen0 = seen0 or 8388608
                    }

                    24 -> {
                        z = structDecoder.decodeIntElement(this.descriptor, 24)
                        seen0 = seen0 or 16777216
                    }

                    25 -> {
                        aa = structDecoder.decodeIntElement(this.descriptor, 25)
                        seen0 = seen0 or 33554432
                    }

                    26 -> {
                        ab = structDecoder.decodeIntElement(this.descriptor, 26)
                        seen0 = seen0 or 67108864
                    }

                    27 -> {
                        ac = structDecoder.decodeIntElement(this.descriptor, 27)
                        seen0 = seen0 or 134217728
                    }

                    28 -> {
                        ad = structDecoder.decodeIntElement(this.descriptor, 28)
                        seen0 = seen0 or 268435456
                    }

                    29 -> {
                        ae = structDecoder.decodeIntElement(this.descriptor, 29)
                        seen0 = seen0 or 536870912
                    }

                    30 -> {
                        af = structDecoder.decodeStringElement(this.descriptor, 30)
                        // 1073741824 is 2^30, the bit for index 30 and the highest positive single
                        // bit of an Int.
                        seen0 = seen0 or 1073741824
                    }

                    31 -> {
                        ag = structDecoder.decodeIntElement(this.descriptor, 31)
                        // Bit 31 is the sign bit of an Int, so 2^31 is written as Int.MIN_VALUE;
                        // after index 31 is read, seen0 is negative.
                        seen0 = seen0 or Int.MIN_VALUE
                    }

                    32 -> {
                        ah = structDecoder.decodeStringElement(this.descriptor, 32)
                        // Index 32 restarts at bit 0 of the second mask: index k from 32 to 63
                        // sets bit k - 32 of seen1.
                        seen1 = seen1 or 1
                    }

                    33 -> {
                        ai = structDecoder.decodeIntElement(this.descriptor, 33)
                        seen1 = seen1 or 2
                    }

                    34 -> {
                        aj = structDecoder.decodeStringElement(this.descriptor, 34)
                        seen1 = seen1 or 4
                    }

                    35 -> {
                        ak = structDecoder.decodeIntElement(this.descriptor, 35)
                        seen1 = seen1 or 8
                    }

                    36 -> {
                        al = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            36,
                            CopyOnWriteListSerializer(IntSerializer),
                            al
                        )
                        seen1 = seen1 or 16
                    }

                    37 -> {
                        // Index 37 is a list of Double that also receives its earlier value on a
                        // repeated index, like the other list elements.
                        am = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            37,
                            CopyOnWriteListSerializer(DoubleSerializer),
                            am
                        )
                        seen1 = seen1 or 32
                    }

                    38 -> {
                        an = structDecoder.decodeStringElement(this.descriptor, 38)
                        seen1 = seen1 or 64
                    }

                    39 -> {
                        ao = structDecoder.decodeIntElement(this.descriptor, 39)
                        seen1 = seen1 or 128
                    }

                    40 -> {
                        // Index 40 sets bit 8 of seen1, since 40 - 32 = 8 and 2^8 = 256.
                        aq = structDecoder.decodeLongElement(this.descriptor, 40)
                        seen1 = seen1 or 256
                    }

                    41 -> {
                        at = structDecoder.decodeIntElement(this.descriptor, 41)
                        seen1 = seen1 or 512
                    }

                    42 -> {
                        au = structDecoder.decodeIntElement(this.descriptor, 42)
                        seen1 = seen1 or 1024
                    }

                    43 -> {
                        av = structDecoder.decodeStringElement(this.descriptor, 43)
                        seen1 = seen1 or 2048
                    }

                    44 -> {
                        aw = structDecoder.decodeIntElement(this.descriptor, 44)
                        seen1 = seen1 or 4096
                    }

                    45 -> {
                        ax = structDecoder.decodeIntElement(this.descriptor, 45)
                        seen1 = seen1 or 8192
                    }

                    46 -> {
                        ay = structDecoder.decodeIntElement(this.descriptor, 46)
                        seen1 = seen1 or 16384
                    }

                    47 -> {
                        az = structDecoder.decodeIntElement(this.descriptor, 47)
                        seen1 = seen1 or 32768
                    }

                    48 -> {
                        ba = structDecoder.decodeDoubleElement(this.descriptor, 48)
                        seen1 = seen1 or 65536
                    }

                    49 -> {
                        bb = structDecoder.decodeDoubleElement(this.descriptor, 49)
                        seen1 = seen1 or 131072
                    }

                    50 -> {
                        bc = structDecoder.decodeDoubleElement(this.descriptor, 50)
                        seen1 = seen1 or 262144
                    }

                    51 -> {
                        bd = structDecoder.decodeDoubleElement(this.descriptor, 51)
                        seen1 = seen1 or 524288
                    }

                    52 -> {
                        be = structDecoder.decodeDoubleElement(this.descriptor, 52)
                        seen1 = seen1 or 1048576
                    }

                    53 -> {
                        bf = structDecoder.decodeDoubleElement(this.descriptor, 53)
                        seen1 = seen1 or 2097152
                    }

                    54 -> {
                        bg = structDecoder.decodeBooleanElement(this.descriptor, 54)
                        seen1 = seen1 or 4194304
                    }

                    55 -> {
                        bh = structDecoder.decodeDoubleElement(this.descriptor, 55)
                        seen1 = seen1 or 8388608
                    }

                    56 -> {
                        bi = structDecoder.decodeStringElement(this.descriptor, 56)
                        seen1 = seen1 or 16777216
                    }

                    57 -> {
                        bj = structDecoder.decodeStringElement(this.descriptor, 57)
                        seen1 = seen1 or 33554432
                    }

                    58 -> {
                        bk = structDecoder.decodeStringElement(this.descriptor, 58)
                        seen1 = seen1 or 67108864
                    }

                    59 -> {
                        bl = structDecoder.decodeStringElement(this.descriptor, 59)
                        seen1 = seen1 or 134217728
                    }

                    60 -> {
                        bm = structDecoder.decodeStringElement(this.descriptor, 60)
                        seen1 = seen1 or 268435456
                    }

                    61 -> {
                        bn = structDecoder.decodeStringElement(this.descriptor, 61)
                        seen1 = seen1 or 536870912
                    }

                    62 -> {
                        bo = structDecoder.decodeStringElement(this.descriptor, 62)
                        seen1 = seen1 or 1073741824
                    }

                    63 -> {
                        bp = structDecoder.decodeStringElement(this.descriptor, 63)
                        // Index 63 sets the sign bit of seen1, just as index 31 does for seen0.
                        seen1 = seen1 or Int.MIN_VALUE
                    }

                    64 -> {
                        bq = structDecoder.decodeStringElement(this.descriptor, 64)
                        // Index k from 64 to 85 sets bit k - 64 of seen2, so index 64 sets 1.
                        seen2 = seen2 or 1
                    }

                    65 -> {
                        br = structDecoder.decodeStringElement(this.descriptor, 65)
                        seen2 = seen2 or 2
                    }

                    66 -> {
                        bs = structDecoder.decodeStringElement(this.descriptor, 66)
                        seen2 = seen2 or 4
                    }

                    67 -> {
                        bt = structDecoder.decodeStringElement(this.descriptor, 67)
                        seen2 = seen2 or 8
                    }

                    68 -> {
                        bu = structDecoder.decodeStringElement(this.descriptor, 68)
                        seen2 = seen2 or 16
                    }

                    69 -> {
                        bv = structDecoder.decodeStringElement(this.descriptor, 69)
                        seen2 = seen2 or 32
                    }

                    70 -> {
                        bw = structDecoder.decodeStringElement(this.descriptor, 70)
                        seen2 = seen2 or 64
                    }

                    71 -> {
                        bx = structDecoder.decodeStringElement(this.descriptor, 71)
                        seen2 = seen2 or 128
                    }

                    72 -> {
                        cc = structDecoder.decodeStringElement(this.descriptor, 72)
                        seen2 = seen2 or 256
                    }

                    73 -> {
                        cd = structDecoder.decodeBooleanElement(this.descriptor, 73)
                        seen2 = seen2 or 512
                    }

                    74 -> {
                        ce = structDecoder.decodeBooleanElement(this.descriptor, 74)
                        seen2 = seen2 or 1024
                    }

                    75 -> {
                        cf = structDecoder.decodeBooleanElement(this.descriptor, 75)
                        seen2 = seen2 or 2048
                    }

                    76 -> {
                        // Index 76 sets bit 12 of seen2, since 76 - 64 = 12 and 2^12 = 4096. Its
                        // previous value is passed back on a repeat like the other lists.
                        cg = structDecoder.decodeSerializableElement(
                            this.descriptor,
                            76,
                            CopyOnWriteListSerializer(LongSerializer),
                            cg
                        )
                        seen2 = seen2 or 4096
                    }

                    77 -> {
                        ch = structDecoder.decodeLongElement(this.descriptor, 77)
                        seen2 = seen2 or 8192
                    }

                    78 -> {
                        ci = structDecoder.decodeIntElement(this.descriptor, 78)
                        seen2 = seen2 or 16384
                    }

                    79 -> {
                        cj = structDecoder.decodeDoubleElement(this.descriptor, 79)
                        seen2 = seen2 or 32768
                    }

                    80 -> {
                        ck = structDecoder.decodeBooleanElement(this.descriptor, 80)
                        seen2 = seen2 or 65536
                    }

                    81 -> {
                        cl = structDecoder.decodeIntElement(this.descriptor, 81)
                        seen2 = seen2 or 131072
                    }

                    82 -> {
                        cm = structDecoder.decodeStringElement(this.descriptor, 82)
                        seen2 = seen2 or 262144
                    }

                    83 -> {
                        cn = structDecoder.decodeStringElement(this.descriptor, 83)
                        seen2 = seen2 or 524288
                    }

                    84 -> {
                        co = structDecoder.decodeDoubleElement(this.descriptor, 84)
                        seen2 = seen2 or 1048576
                    }

                    85 -> {
                        cp = structDecoder.decodeIntElement(this.descriptor, 85)
                        // Index 85 sets bit 21, the highest bit seen2 can hold. With all of
                        // indices 64 to 85 read, seen2 equals 4194303, the same value the
                        // sequential branch assigns.
                        seen2 = seen2 or 2097152
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the composite decoder opened above. It runs on both branches, but it is not
        // reached if a read or an unknown index throws first.
        structDecoder.endStructure(this.descriptor)
        // The three masks come first, then one value per index from 0 to 85 in order. The list
        // locals are cast to their AdItemList element types here, and the call ends with a
        // trailing null argument. If any index is reordered in the descriptor, this argument order
        // must move with it.
        return AdUnitConfig(
            seen0,
            seen1,
            seen2,
            a,
            b,
            c,
            d,
            e,
            f,
            g,
            h as AdItemList<String>?,
            i as AdItemList<Int>?,
            j,
            k,
            l,
            m,
            n,
            o,
            p,
            q as AdItemList<*>?,
            r,
            s,
            t,
            u,
            v,
            w,
            x,
            z,
            aa,
            ab,
            ac,
            ad,
            ae,
            af,
            ag,
            ah,
            ai,
            aj,
            ak,
            al as AdItemList<Int>?,
            am as AdItemList<Double>?,
            an,
            ao,
            aq,
            at,
            au,
            av,
            aw,
            ax,
            ay,
            az,
            ba,
            bb,
            bc,
            bd,
            be,
            bf,
            bg,
            bh,
            bi,
            bj,
            bk,
            bl,
            bm,
            bn,
            bo,
            bp,
            bq,
            br,
            bs,
            bt,
            bu,
            bv,
            bw,
            bx,
            cc,
            cd,
            ce,
            cf,
            cg as AdItemList<Long>?,
            ch,
            ci,
            cj,
            ck,
            cl,
            cm,
            cn,
            co,
            cp,
            null
        )
    }

    /**
     * Serializes given [value] into the given [encoder].
     */
    public override fun serialize(encoder: Encoder, value: AdUnitConfig) {
        // Opens the composite encoder, delegates all element writes to AdUnitConfig.write$Self
        // with the same descriptor, and then closes the encoder. endStructure must follow the last
        // write.
        val structEncoder = encoder.beginStructure(this.descriptor)
        AdUnitConfig.`write$Self`(value, structEncoder, this.descriptor)
        structEncoder.endStructure(this.descriptor)
    }

    public companion object {
        /**
         * The only G2Serializer object; it is assigned in init before the descriptor is built.
         */
        @JvmField
        public val instance: G2Serializer

        /**
         * Shared by every call to descriptor above. It is fully populated by the end of init,
         * before any other member can use it.
         */
        @JvmField
        public val descriptor: PluginGeneratedSerialDescriptor

        init {
            // The instance is created first because the descriptor constructor below takes the
            // serializer as an argument, which gives it access to the element serializers from
            // childSerializers.
            val serializer = G2Serializer()
            instance = serializer
            // The serial name identifies this structure to formats that record type names, and 86
            // is the element count, matching the 86 entries of childSerializers and indices 0 to
            // 85 in deserialize.
            descriptor = PluginGeneratedSerialDescriptor("tech.jalvalor.core_sdk.core.g2", serializer, 86)

            // The order of addElement calls assigns indices, so "a" becomes index 0. Passing true
            // marks each element optional, so the descriptor allows an input that omits it, and
            // deserialize then keeps the starting value and leaves the mask bit clear.
            descriptor.addElement("a", true)
            descriptor.addElement("b", true)
            descriptor.addElement("c", true)
            descriptor.addElement("d", true)
            descriptor.addElement("e", true)
            descriptor.addElement("f", true)
            descriptor.addElement("g", true)
            descriptor.addElement("h", true)
            descriptor.addElement("i", true)
            descriptor.addElement("j", true)
            descriptor.addElement("k", true)
            descriptor.addElement("l", true)
            descriptor.addElement("m", true)
            descriptor.addElement("n", true)
            descriptor.addElement("o", true)
            descriptor.addElement("p", true)
            descriptor.addElement("q", true)
            descriptor.addElement("r", true)
            descriptor.addElement("s", true)
            descriptor.addElement("t", true)
            descriptor.addElement("u", true)
            descriptor.addElement("v", true)
            descriptor.addElement("w", true)
            descriptor.addElement("x", true)
            // This call defines index 24 under the name "z"; the name "y" is not used, so an
            // element's index has to be counted from its position, not worked out from its name.
            descriptor.addElement("z", true)
            descriptor.addElement("aa", true)
            descriptor.addElement("ab", true)
            descriptor.addElement("ac", true)
            descriptor.addElement("ad", true)
            descriptor.addElement("ae", true)
            descriptor.addElement("af", true)
            descriptor.addElement("ag", true)
            descriptor.addElement("ah", true)
            descriptor.addElement("ai", true)
            descriptor.addElement("aj", true)
            descriptor.addElement("ak", true)
            descriptor.addElement("al", true)
            descriptor.addElement("am", true)
            descriptor.addElement("an", true)
            descriptor.addElement("ao", true)
            // Index 40 is named "aq", matching the Long read at index 40 in deserialize.
            descriptor.addElement("aq", true)
            descriptor.addElement("at", true)
            descriptor.addElement("au", true)
            descriptor.addElement("av", true)
            descriptor.addElement("aw", true)
            descriptor.addElement("ax", true)
            descriptor.addElement("ay", true)
            descriptor.addElement("az", true)
            descriptor.addElement("ba", true)
            descriptor.addElement("bb", true)
            descriptor.addElement("bc", true)
            descriptor.addElement("bd", true)
            descriptor.addElement("be", true)
            descriptor.addElement("bf", true)
            descriptor.addElement("bg", true)
            descriptor.addElement("bh", true)
            descriptor.addElement("bi", true)
            descriptor.addElement("bj", true)
            descriptor.addElement("bk", true)
            descriptor.addElement("bl", true)
            descriptor.addElement("bm", true)
            descriptor.addElement("bn", true)
            descriptor.addElement("bo", true)
            descriptor.addElement("bp", true)
            descriptor.addElement("bq", true)
            descriptor.addElement("br", true)
            descriptor.addElement("bs", true)
            descriptor.addElement("bt", true)
            descriptor.addElement("bu", true)
            descriptor.addElement("bv", true)
            descriptor.addElement("bw", true)
            descriptor.addElement("bx", true)
            // Index 72 is named "cc", directly after "bx" at index 71.
            descriptor.addElement("cc", true)
            descriptor.addElement("cd", true)
            descriptor.addElement("ce", true)
            descriptor.addElement("cf", true)
            descriptor.addElement("cg", true)
            descriptor.addElement("ch", true)
            descriptor.addElement("ci", true)
            descriptor.addElement("cj", true)
            descriptor.addElement("ck", true)
            descriptor.addElement("cl", true)
            descriptor.addElement("cm", true)
            descriptor.addElement("cn", true)
            descriptor.addElement("co", true)
            // Index 85, named "cp", is the last element; it brings the count to the 86 given to
            // the descriptor constructor.
            descriptor.addElement("cp", true)
        }
    }
}
