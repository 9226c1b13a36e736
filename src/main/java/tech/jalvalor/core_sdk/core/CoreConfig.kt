package tech.jalvalor.core_sdk.core

import ad.cache.AdList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Every element is optional, so each property carries a default value.
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g3")
data class CoreConfig(
    @SerialName("a0") val a0: Int = 0,
    @SerialName("a") val a: Boolean = false,
    @SerialName("b") val b: AdList<AdUnitConfig> = AdList(),
    @SerialName("c") val c: Long = 0L,
    @SerialName("d") val d: AdList<String> = AdList(),
    @SerialName("e") val e: Long = 0L,
    @SerialName("f") val f: Boolean = false,
    @SerialName("g") val g: Boolean = false,
    @SerialName("h") val h: Double = 0.0,
    @SerialName("i") val i: Int = 0,
    @SerialName("j") val j: String = "",
    @SerialName("k") val k: Int = 0,
    @SerialName("l") val l: Int = 0,
    @SerialName("m") val m: Boolean = false,
    @SerialName("n") val n: Int = 0,
    @SerialName("o") val o: Boolean = false,
    @SerialName("p") val p: String = "",
    @SerialName("q") val q: Long = 0L,
    @SerialName("r") val r: String = "",
    @SerialName("s") val s: String = "",
    @SerialName("t") val t: Int = 0,
    @SerialName("u") val u: Double = 0.0,
    @SerialName("w") val w: Boolean = false,
    @SerialName("x") val x: String = "",
    @SerialName("y") val y: Int = 0,
    @SerialName("z") val z: Boolean = false,
    @SerialName("aa") val aa: Boolean = false,
    @SerialName("ab") val ab: Boolean = false,
    @SerialName("ac") val ac: AdList<String> = AdList(),
    @SerialName("ad") val ad: Int = 0,
    @SerialName("ae") val ae: Int = 0,
    @SerialName("af") val af: Int = 0,
    @SerialName("ag") val ag: Int = 0,
    @SerialName("ah") val ah: Int = 0,
    @SerialName("ai") val ai: Int = 0,
    @SerialName("aj") val aj: AdList<String> = AdList(),
    @SerialName("ak") val ak: AdList<String> = AdList(),
    @SerialName("al") val al: Int = 0,
    @SerialName("am") val am: Int = 0,
    @SerialName("an") val an: AdList<String> = AdList(),
    @SerialName("ao") val ao: Int = 0,
    @SerialName("ap") val ap: Int = 0,
    @SerialName("aq") val aq: Int = 0,
    @SerialName("ar") val ar: Boolean = false,
    @SerialName("at") val at: String = "",
    @SerialName("au") val au: String = "",
    @SerialName("av") val av: String = "",
    @SerialName("aw") val aw: String = ""
)
