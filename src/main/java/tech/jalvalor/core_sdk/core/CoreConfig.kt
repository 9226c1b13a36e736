package tech.jalvalor.core_sdk.core

import ad.cache.AdItemList
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Every element is optional, so each property carries a default value.
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g3")
data class CoreConfig(
    @SerialName("a0") val a0: Int = 0,
    @SerialName("a") val errorLogEnabled: Boolean = false,
    @SerialName("b") val adUnits: AdItemList<AdUnitConfig> = AdItemList(),
    @SerialName("c") val c: Long = 0L,
    @SerialName("d") val d: AdItemList<String> = AdItemList(),
    @SerialName("e") val syncIntervalMillis: Long = 0L,
    @SerialName("f") val f: Boolean = false,
    @SerialName("g") val g: Boolean = false,
    @SerialName("h") val h: Double = 0.0,
    @SerialName("i") val i: Int = 0,
    @SerialName("j") val experimentId: String = "",
    @SerialName("k") val changeCounter: Int = 0,
    @SerialName("l") val l: Int = 0,
    @SerialName("m") val useAdId: Boolean = false,
    @SerialName("n") val parallelCounterExpiryMinutes: Int = 30,
    @SerialName("o") val sendDeviceId: Boolean = false,
    @SerialName("p") val p: String = "",
    @SerialName("q") val q: Long = 0L,
    @SerialName("r") val contentUrlSetting: String = "",
    @SerialName("s") val s: String = "",
    @SerialName("t") val t: Int = 0,
    @SerialName("u") val u: Double = 0.0,
    @SerialName("w") val w: Boolean = false,
    @SerialName("x") val x: String = "",
    @SerialName("y") val y: Int = 0,
    @SerialName("z") val z: Boolean = false,
    @SerialName("aa") val aa: Boolean = false,
    @SerialName("ab") val ab: Boolean = false,
    @SerialName("ac") val requestAgentSsps: AdItemList<String> = AdItemList(),
    @SerialName("ad") val ad: Int = 0,
    @SerialName("ae") val ae: Int = 0,
    @SerialName("af") val af: Int = 0,
    @SerialName("ag") val ag: Int = 0,
    @SerialName("ah") val ah: Int = 0,
    @SerialName("ai") val ai: Int = 0,
    @SerialName("aj") val aj: AdItemList<String> = AdItemList(),
    @SerialName("ak") val ak: AdItemList<String> = AdItemList(),
    @SerialName("al") val al: Int = 0,
    @SerialName("am") val am: Int = 0,
    @SerialName("an") val androidBlockList: AdItemList<String> = AdItemList(),
    @SerialName("ao") val ao: Int = 30,
    @SerialName("ap") val ap: Int = 0,
    @SerialName("aq") val aq: Int = 0,
    @SerialName("ar") val ar: Boolean = false,
    @SerialName("at") val at: String = "",
    @SerialName("au") val au: String = "",
    @SerialName("av") val av: String = "",
    @SerialName("aw") val aw: String = ""
)
