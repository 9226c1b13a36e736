package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * The ad formats the mediation engine loads. [formatId] is the format's name as the server's ad
 * unit config gives it. Banner and unified (banner or native) sizes: B/U standard, LB/LU large,
 * RB/RU rectangle, LeB/LeU leaderboard, AB/AU adaptive (width in dp, type "inline", "anchored" or
 * "large_anchored"), CB/CU custom; p is the collapsible position, empty when not collapsible.
 */
@Keep
sealed class AdFormat(val formatId: String) {
    data class B(val p: String = "") : AdFormat("Banner")
    data class LB(val p: String = "") : AdFormat("Large Banner")
    object RB : AdFormat("Rectangle Banner")
    object LeB : AdFormat("Leaderboard Banner")
    data class AB(val w: Int, val t: String, val p: String = "") : AdFormat("Adaptive Banner")
    data class CB(val w: Int, val h: Int) : AdFormat("Custom Banner")

    data class U(val p: String = "") : AdFormat("Unified")
    data class LU(val p: String = "") : AdFormat("Large Unified")
    object RU : AdFormat("Rectangle Unified")
    object LeU : AdFormat("Leaderboard Unified")
    data class AU(val w: Int, val t: String, val p: String = "") : AdFormat("Adaptive Unified")
    data class CU(val w: Int, val h: Int) : AdFormat("Custom Unified")

    object N : AdFormat("Native")
    object I : AdFormat("Interstitial")
    object R : AdFormat("Rewarded")
    object RI : AdFormat("Rewarded Interstitial")
    object AO : AdFormat("App Open")
    object FSN : AdFormat("Full Screen Native")
}
