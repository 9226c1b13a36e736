package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit of the server config (CoreConfig.b). Every element is optional, so each property
 * carries a default value. The format name "a" is read as formatId; the other elements keep their
 * wire letters. What callers use them for: b ad unit id, h SSP names with their load timeouts at
 * the same index in cg, q per-SSP entries (name a, share c, SSP ad unit id f, frequency cap), f
 * floor price, g and cj the default share and base share of add-on floors, l and m frequency cap
 * count and window in seconds, t parallel count (1 = one SSP at a time), aq bid/load timeout in ms,
 * ch refresh interval, v priority, u refresh flag, cl max retries, co margin on a bid, bg and bh
 * floor from history and its reduction, ci adaptive width; when au is neither 0 nor 1, an ad taken
 * off a banner view goes back to the cache.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g2")
data class AdUnitConfig(
    @SerialName("a") val formatId: String = "",
    @SerialName("b") val b: String = "",
    @SerialName("c") val c: String = "",
    @SerialName("d") val d: String = "",
    @SerialName("e") val e: String = "",
    @SerialName("f") val f: Double = 0.0,
    @SerialName("g") val g: Double = 0.0,
    @SerialName("h") val h: AdItemList<String> = AdItemList(),
    @SerialName("i") val i: AdItemList<Int> = AdItemList(),
    @SerialName("j") val cacheMode: Int = 0,
    @SerialName("k") val trainingCacheMode: Int = 0,
    @SerialName("l") val l: Int = -1,
    @SerialName("m") val m: Int = 0,
    @SerialName("n") val n: String = "",
    @SerialName("o") val o: Int = 0,
    @SerialName("p") val p: Int = 0,
    @SerialName("q") val q: AdItemList<AddOnAdUnit> = AdItemList(),
    @SerialName("r") val maxAds: Int = 0,
    @SerialName("s") val minCount: Int = 0,
    @SerialName("t") val t: Int = 0,
    @SerialName("u") val u: Boolean = false,
    @SerialName("v") val v: Int = 0,
    @SerialName("w") val w: Boolean = false,
    @SerialName("x") val x: String = "",
    @SerialName("z") val z: Int = 0,
    @SerialName("aa") val aa: Int = 0,
    @SerialName("ab") val ab: Int = 0,
    @SerialName("ac") val ac: Int = 0,
    @SerialName("ad") val ad: Int = 0,
    @SerialName("ae") val ae: Int = 0,
    @SerialName("af") val af: String = "",
    @SerialName("ag") val ag: Int = 0,
    @SerialName("ah") val ah: String = "",
    @SerialName("ai") val ai: Int = 0,
    @SerialName("aj") val aj: String = "",
    @SerialName("ak") val ak: Int = 0,
    @SerialName("al") val al: AdItemList<Int> = AdItemList(),
    @SerialName("am") val am: AdItemList<Double> = AdItemList(),
    @SerialName("an") val an: String = "",
    @SerialName("ao") val ao: Int = 0,
    @SerialName("aq") val aq: Long = 0L,
    @SerialName("at") val at: Int = 0,
    @SerialName("au") val au: Int = 0,
    @SerialName("av") val av: String = "",
    @SerialName("aw") val aw: Int = 0,
    @SerialName("ax") val ax: Int = 0,
    @SerialName("ay") val ay: Int = 0,
    @SerialName("az") val az: Int = 0,
    @SerialName("ba") val ba: Double = 0.0,
    @SerialName("bb") val bb: Double = 0.0,
    @SerialName("bc") val bc: Double = 0.0,
    @SerialName("bd") val bd: Double = 0.0,
    @SerialName("be") val be: Double = 0.0,
    @SerialName("bf") val bf: Double = 0.0,
    @SerialName("bg") val bg: Boolean = false,
    @SerialName("bh") val bh: Double = 0.0,
    @SerialName("bi") val bi: String = "",
    @SerialName("bj") val bj: String = "",
    @SerialName("bk") val bk: String = "",
    @SerialName("bl") val bl: String = "",
    @SerialName("bm") val bm: String = "",
    @SerialName("bn") val bn: String = "",
    @SerialName("bo") val bo: String = "",
    @SerialName("bp") val bp: String = "",
    @SerialName("bq") val bq: String = "",
    @SerialName("br") val br: String = "",
    @SerialName("bs") val bs: String = "",
    @SerialName("bt") val bt: String = "",
    @SerialName("bu") val bu: String = "",
    @SerialName("bv") val bv: String = "",
    @SerialName("bw") val bw: String = "",
    @SerialName("bx") val bx: String = "",
    @SerialName("cc") val cc: String = "",
    @SerialName("cd") val cd: Boolean = false,
    @SerialName("ce") val ce: Boolean = false,
    @SerialName("cf") val cf: Boolean = false,
    @SerialName("cg") val cg: AdItemList<Long> = AdItemList(),
    @SerialName("ch") val ch: Long = 0L,
    @SerialName("ci") val ci: Int = 0,
    @SerialName("cj") val cj: Double = 0.0,
    @SerialName("ck") val ck: Boolean = false,
    @SerialName("cl") val cl: Int = 0,
    @SerialName("cm") val cm: String = "",
    @SerialName("cn") val cn: String = "",
    @SerialName("co") val co: Double = 0.0,
    @SerialName("cp") val cp: Int = 0
)
