package ad.cache

import ad.callbacks.RewardedAdLoader
import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.ErrorLog2 as InHouse
import tech.jalvalor.core_sdk.ssp.SSP
import kotlin.math.ceil
import kotlin.math.max
import kotlin.random.Random

/**
 * The floor price helpers as the engine calls them: FloorPriceUtils.x(adUnit, ...).
 */
object FloorPriceUtils {
    fun selectFloorPriceAdUnit(
        adUnit: AdUnitConfig, context: Context, ssp: SSP, prefix: String, floorPrice: Double
    ) = adUnit.selectFloorPriceAdUnit(context, ssp, prefix, floorPrice)

    fun getAddOnAdUnits(adUnit: AdUnitConfig, context: Context, ssp: SSP, taskFloorPrice: Double) =
        adUnit.getAddOnAdUnits(context, ssp, taskFloorPrice)

    fun selectInHouseAd(adUnit: AdUnitConfig, floorPrice: Double) = adUnit.selectInHouseAd(floorPrice)

    fun shouldRefreshFloorPrices(adUnit: AdUnitConfig) = adUnit.shouldRefreshFloorPrices()

    fun isFloorPriceSatisfied(adUnit: AdUnitConfig, context: Context, ssp: SSP, floorPrice: Double) =
        adUnit.isFloorPriceSatisfied(context, ssp, floorPrice)
}

/*
 * Floor price helpers for ad unit configurations:
 * - selecting ad unit IDs based on floor price tiers
 * - building ad unit ID lists for SSP prefixes
 * - picking in-house ads and dispatching ad loads
 */

// ────────────────────────────────────────────
//  Ad Unit Selection
// ────────────────────────────────────────────

/**
 * Selects the ad unit ID for a given floor price and SSP prefix.
 *
 * SSPs that can set the floor price programmatically take their IDs from [buildAdUnitList];
 * the others look up the tier matching [floorPrice] in [getFloorPriceConfig].
 * Multiple IDs are rotated through [rotateAdUnitId].
 *
 * @return The ad unit ID to request, or empty if no suitable ad unit was found.
 */
private fun AdUnitConfig.selectFloorPriceAdUnit(
    context: Context,
    ssp: SSP,
    prefix: String,
    floorPrice: Double
): String {
    return try {
        // SSPs that accept a floor price directly skip the tier table, so floorPrice has no effect
        // on their choice of ID.
        if (ssp.canSetFloorPriceProgrammatically()) {
            val adUnitList = buildAdUnitList(context, prefix)
            if (adUnitList.isEmpty()) return ""
            if (adUnitList.size == 1) return adUnitList[0]
            return rotateAdUnitId(prefix, adUnitList)
        }
        val (floorPriceAdUnitIds, floorPriceIncrement, numberOfAdUnitsPerFloorPrice) = getFloorPriceConfig(prefix)
        // Dropping empty entries ignores stray commas, so "a,,b," becomes [a, b].
        val adUnitList = floorPriceAdUnitIds.split(",").filter { it.isNotEmpty() }
        if (adUnitList.isEmpty()) return ""

        // Integer division drops trailing IDs that do not fill a whole tier. For example, 7 IDs
        // with 3 per tier give 2 tiers, and the 7th ID is never used.
        val numberOfAdUnitLists = adUnitList.size / numberOfAdUnitsPerFloorPrice
        // Subtracting 1e-9 keeps whole-cent prices from rounding up a cent: 0.07 * 100 is
        // 7.000000000000001, so ceil would give 8, but after the subtraction it gives 7.
        // isFloorPriceSatisfied uses the same formula, so keep the two in step.
        val floorPriceInCents = floorPrice * 100 - 1e-9
        // The top tier covers up to tiers * step cents. With 2 tiers of 50 cents, 1.00 is served
        // but 1.01 (101 cents) returns empty.
        if (numberOfAdUnitLists * floorPriceIncrement < ceil(floorPriceInCents).toInt()) return ""

        // The tier index is ceil(cents / step) - 1, clamped to [0, tiers - 1]. With a step of 50,
        // a price of 0.75 gives ceil(1.5) - 1 = 1, and a price of 0 gives -1, which is clamped to
        // 0.
        val selectedIndex = max(
            minOf(
                (ceil(ceil(floorPriceInCents) / floorPriceIncrement) - 1).toInt(),
                numberOfAdUnitLists - 1
            ), 0
        )
        // Takes IDs [index * n, (index + 1) * n). Index 1 with n = 3 gives IDs 3 to 5. The index
        // is at most tiers - 1, so the end never passes the list size.
        val selectedAdUnitList = adUnitList.subList(
            selectedIndex * numberOfAdUnitsPerFloorPrice,
            (selectedIndex + 1) * numberOfAdUnitsPerFloorPrice
        )
        rotateAdUnitId(prefix, selectedAdUnitList)
    } catch (e: Throwable) {
        // Any failure is reported and returns empty, the same result as "no ad unit found".
        ErrorReporter.reportError(e.stackTraceToString(), "GET_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        ""
    }
}

/**
 * Rotates between multiple ad unit IDs. Each ad unit and prefix keeps its own counter
 * in [SharedState.adStates], starting at a random index.
 */
private fun AdUnitConfig.rotateAdUnitId(prefix: String, adUnitList: List<String>): String {
    // Keying by b and prefix keeps a separate rotation counter for each prefix of the same ad
    // unit.
    val adStateKey = b + "__" + prefix
    try {
        val adState = SharedState.adStates
        // The first call for a key starts at a random ID, so rotation does not always begin at the
        // first one.
        val currentAdUnitNum = adState[adStateKey] ?: adUnitList.indices.random()
        adState[adStateKey] = (currentAdUnitNum + 1) % adUnitList.size
        return adUnitList[minOf(currentAdUnitNum, adUnitList.size - 1)]
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "MULTIPLE_AD_UNIT_ID_PROGRAMMATICALLY_EXCEPTION")
        return adUnitList[0]
    }
}

// ────────────────────────────────────────────
//  Ad Unit ID Lists for Different Prefixes
// ────────────────────────────────────────────

/**
 * Builds the list of ad unit IDs for a given SSP prefix.
 *
 * Comma-separated ID lists are split directly; the numbered header bidding prefixes
 * build a single ID through [getDefaultHB] with their own tail and enabling flag.
 * Unknown prefixes give an empty list.
 */
private fun AdUnitConfig.buildAdUnitList(context: Context, prefix: String): List<String> {
    // Suffixes pick the format variant: I, RI and FSN each carry their own enabling flag and ID
    // tail.
    return when (prefix) {
        "2" -> an.split(",").filter { it.isNotEmpty() }
        "3", "14", "16" -> getDefaultHB(context, SharedState.config.at, c, "_C", this, true)
        "5" -> e.split(",").filter { it.isNotEmpty() }
        "9" -> listOf(b)
        "10" -> listOf(b + "_1_J")
        "2I" -> bk.split(",").filter { it.isNotEmpty() }
        "3I", "14I", "16I" -> getDefaultHB(context, SharedState.config.at, c, "_CI", this, cd)
        "5A" -> bv.split(",").filter { it.isNotEmpty() }
        "5I" -> bm.split(",").filter { it.isNotEmpty() }
        "5N" -> bt.split(",").filter { it.isNotEmpty() }
        "9I" -> bo.split(",").filter { it.isNotEmpty() }
        "10I" -> bp.split(",").filter { it.isNotEmpty() }
            .map { it + "_JI" }

        "17", "18", "19" -> getDefaultHB(context, SharedState.config.au, bx, "_Q", this, true)
        "20", "21", "22" -> getDefaultHB(context, SharedState.config.av, cm, "_C", this, true)
        "23", "24", "25" -> getDefaultHB(context, SharedState.config.aw, cn, "_Q", this, true)
        "17I", "18I", "19I" -> getDefaultHB(context, SharedState.config.au, bx, "_QI", this, cd)
        "20I", "21I", "22I" -> getDefaultHB(context, SharedState.config.av, cm, "_CI", this, cd)
        "23I", "24I", "25I" -> getDefaultHB(context, SharedState.config.aw, cn, "_QI", this, cd)
        "3RI", "14RI", "16RI" -> getDefaultHB(context, SharedState.config.at, c, "_CRI", this, cf)
        "17RI", "18RI", "19RI" -> getDefaultHB(context, SharedState.config.au, bx, "_QRI", this, cf)
        "20RI", "21RI", "22RI" -> getDefaultHB(context, SharedState.config.av, cm, "_CRI", this, cf)
        "23RI", "24RI", "25RI" -> getDefaultHB(context, SharedState.config.aw, cn, "_QRI", this, cf)
        "3FSN", "14FSN", "16FSN" -> getDefaultHB(context, SharedState.config.at, c, "_CF", this, ce)
        "17FSN", "18FSN", "19FSN" -> getDefaultHB(context, SharedState.config.au, bx, "_QF", this, ck)
        "20FSN", "21FSN", "22FSN" -> getDefaultHB(context, SharedState.config.av, cm, "_CF", this, ce)
        "23FSN", "24FSN", "25FSN" -> getDefaultHB(context, SharedState.config.aw, cn, "_QF", this, ck)

        else -> emptyList()
    }
}

/**
 * Builds a single header bidding ad unit ID from the app ID, the ad unit ID and a version part.
 *
 * The version part is the app's version name when versioning is enabled (or "1" if it cannot
 * be read); otherwise a random number in the ad unit's configured range, or "1" if no valid
 * range is set.
 *
 * @param adIdTail Suffix that marks which ad format the ID came from.
 */
private inline fun getDefaultHB(
    context: Context,
    beadsAppId: String,
    beadsBannerAdUnitId: String,
    adIdTail: String,
    adUnit: AdUnitConfig,
    beadsEnabled: Boolean
): List<String> {
    // A missing app ID, a missing ad unit ID or a disabled flag gives an empty list, which makes
    // selectFloorPriceAdUnit return "".
    if (beadsAppId.isNotEmpty() && beadsBannerAdUnitId.isNotEmpty() && beadsEnabled) {
        // When this flag is set, the version name takes priority and the random range is never
        // consulted.
        if (SharedState.config.aa) {
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                listOf(beadsAppId + beadsBannerAdUnitId + "_" + packageInfo.versionName + adIdTail)
            } catch (e: Throwable) {
                listOf(beadsAppId + beadsBannerAdUnitId + "_1" + adIdTail)
            }
        }
        // A random range is used only when both bounds are non-zero and ordered. nextInt excludes
        // its upper bound, hence + 1, so ay = 2 and az = 5 give 2 to 5.
        return if (adUnit.ay != 0 && adUnit.az != 0 && adUnit.ay <= adUnit.az) {
            listOf(beadsAppId + beadsBannerAdUnitId + "_" + Random.nextInt(adUnit.ay, adUnit.az + 1) + adIdTail)
        } else {
            listOf(beadsAppId + beadsBannerAdUnitId + "_1" + adIdTail)
        }
    }
    return emptyList()
}

// ────────────────────────────────────────────
//  Add-On Ad Units (Multi-Format for Same SSP)
// ────────────────────────────────────────────

/**
 * Gathers the ad unit ID for each additional ad format of the same SSP, paired with the floor price.
 *
 * The SSP name is combined with a format suffix: FSN → "FSN", I → "I", RI → "RI", N → "N", AO → "A".
 * Formats without an ad unit ID are left out.
 */
private fun AdUnitConfig.getAddOnAdUnits(
    context: Context,
    ssp: SSP,
    taskFloorPrice: Double
): Map<AdFormat, Pair<String, Double>> {
    return try {
        // App open uses the suffix "A", not "AO", to match prefixes such as "12A" and "5A". Every
        // entry carries the same taskFloorPrice.
        val addOnFormats = mapOf(
            AdFormat.FSN to "FSN",
            AdFormat.I to "I",
            AdFormat.RI to "RI",
            AdFormat.N to "N",
            AdFormat.AO to "A"
        ).mapValues { (_, suffix) ->
            selectFloorPriceAdUnit(context, ssp, ssp.name + suffix, taskFloorPrice) to taskFloorPrice
        }.filter { (_, entry) ->
            entry.first.isNotEmpty()
        }
        addOnFormats
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_ADD_ON_AD_UNIT_EXCEPTION")
        emptyMap()
    }
}

// ────────────────────────────────────────────
//  Floor Price Configuration
// ────────────────────────────────────────────

/**
 * Returns the floor price configuration for the given SSP prefix:
 * - first: comma-separated ad unit IDs segmented by floor price tier
 * - second: floor price step (in cents) covered by each tier, at least 1
 * - third: number of ad unit IDs per tier, at least 1
 */
private fun AdUnitConfig.getFloorPriceConfig(prefix: String): Triple<String, Int, Int> {
    // The I, N and A variants share their base prefix's step and per-tier count; only the ID list
    // differs. Unknown prefixes give an empty list, which callers treat as "no ad unit".
    return when (prefix) {
        "1" -> Triple(d, o.coerceAtLeast(1), aa.coerceAtLeast(1))
        "4" -> Triple(ah, ai.coerceAtLeast(1), ad.coerceAtLeast(1))
        "6" -> Triple(n, p.coerceAtLeast(1), ab.coerceAtLeast(1))
        "11" -> Triple(aj, ak.coerceAtLeast(1), ae.coerceAtLeast(1))
        "12" -> Triple(af, ag.coerceAtLeast(1), ac.coerceAtLeast(1))
        "15" -> Triple(av, aw.coerceAtLeast(1), ax.coerceAtLeast(1))
        "1I" -> Triple(bj, o.coerceAtLeast(1), aa.coerceAtLeast(1))
        "4I" -> Triple(bl, ai.coerceAtLeast(1), ad.coerceAtLeast(1))
        "6I" -> Triple(bn, p.coerceAtLeast(1), ab.coerceAtLeast(1))
        "11I" -> Triple(bq, ak.coerceAtLeast(1), ae.coerceAtLeast(1))
        "11N" -> Triple(cc, ak.coerceAtLeast(1), ae.coerceAtLeast(1))
        "12A" -> Triple(bw, ag.coerceAtLeast(1), ac.coerceAtLeast(1))
        "12I" -> Triple(br, ag.coerceAtLeast(1), ac.coerceAtLeast(1))
        "12N" -> Triple(bu, ag.coerceAtLeast(1), ac.coerceAtLeast(1))
        "15I" -> Triple(bs, aw.coerceAtLeast(1), ax.coerceAtLeast(1))
        else -> Triple("", 1, 1)
    }
}

// ────────────────────────────────────────────
//  In-House Ad Selection
// ────────────────────────────────────────────

/**
 * Picks an in-house ad eligible for this ad unit and floor price.
 *
 * Uses weighted random selection — ads with a higher weight are more likely to be chosen.
 * Filters by:
 * - in-house ads being enabled and allowed for this ad unit
 * - ad unit ID match
 * - minimum floor price requirement
 * - active time window
 * - frequency capping
 *
 * @return One of the eligible ads, or null if there is none.
 */
private fun AdUnitConfig.selectInHouseAd(floorPrice: Double): InHouse? {
    return try {
        val currentTime = System.currentTimeMillis()
        // A k of 0.0 means the ad has no minimum floor price. The time window excludes both ends,
        // and showInHouse must be exactly true, so null does not count.
        val eligibleInHouseAds = SharedState.inHouse.b.items.filter {
            SharedState.flags.showInHouse == true
                    && "13" in h.items
                    && b.contains(it.b)
                    && (it.k >= floorPrice || it.k == 0.0)
                    && it.i < currentTime && it.j > currentTime
                    && !FrequencyCapManager.isInHouseFrequencyCapped(it)
        }
        if (eligibleInHouseAds.isEmpty()) return null
        // The chance of each ad is proportional to its weight o. With weights 1 and 3, the total
        // is 4, and a random value up to 1 picks the first ad (25%); anything above picks the
        // second.
        val totalWeight = eligibleInHouseAds.sumOf { it.o }
        val random = Math.random() * totalWeight
        // If every weight is 0, the total and the random value are both 0, so 0 <= 0 returns the
        // first eligible ad.
        var cumulative = 0
        for (ad in eligibleInHouseAds) {
            cumulative += ad.o
            if (random <= cumulative) return ad
        }
        // Reached only when the weights make the total negative; non-negative weights always
        // return inside the loop.
        null
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "GET_IN_HOUSE_INFO_EXCEPTION")
        null
    }
}

// ────────────────────────────────────────────
//  Ad Loading
// ────────────────────────────────────────────

/**
 * Maps the ad unit's format name to an [AdFormat] (banner by default) and dispatches
 * a load request at [floorPrice] to the matching loader:
 * banners → [CrackleAdView], unified formats and native → [CrackleAdLoader],
 * app open, interstitial, rewarded and rewarded interstitial → their full-screen ad classes.
 */
fun AdUnitConfig.loadAd(context: Context, floorPrice: Double) {
    // Any unrecognised format name falls back to a standard banner.
    val adFormat = when (formatId) {
        "Native" -> AdFormat.N
        "Leaderboard Banner" -> AdFormat.LeB
        "Adaptive Banner" -> AdFormat.AB(0, "")
        "Rectangle Banner" -> AdFormat.RB
        "Rewarded" -> AdFormat.R
        "Custom Banner" -> AdFormat.CB(0, 0)
        "Large Unified" -> AdFormat.LU()
        "Interstitial" -> AdFormat.I
        "Large Banner" -> AdFormat.LB()
        "Rewarded Interstitial" -> AdFormat.RI
        "Adaptive Unified" -> AdFormat.AU(0, "")
        "App Open" -> AdFormat.AO
        "Unified" -> AdFormat.U()
        "Rectangle Unified" -> AdFormat.RU
        "Leaderboard Unified" -> AdFormat.LeU
        "Custom Unified" -> AdFormat.CU(0, 0)
        "Banner" -> AdFormat.B()
        else -> AdFormat.B()
    }
    // Formats without a branch are ignored and nothing is loaded.
    when (adFormat) {
        is AdFormat.AB, is AdFormat.B, is AdFormat.CB,
        is AdFormat.LB, is AdFormat.LeB, is AdFormat.RB ->
            CrackleAdView.requestAds(context = context, adFormats = listOf(adFormat), adUnit = this, floorPriceConfig = floorPrice)
        is AdFormat.AU, is AdFormat.CU, is AdFormat.LU,
        is AdFormat.LeU, is AdFormat.RU, is AdFormat.U ->
            CrackleAdLoader.loadAd(context = context, adFormats = listOf(adFormat), adUnit = this, floorPrice = floorPrice)
        is AdFormat.N ->
            CrackleAdLoader.loadNative(context = context, adUnit = this, floorPrice = floorPrice)
        is AdFormat.AO ->
            CrackleAppOpenAd.loader.loadAd(context, this, priceCell = floorPrice)
        is AdFormat.I ->
            CrackleInterstitialAd.loader.loadAd(context, this, priceCell = floorPrice)
        is AdFormat.R ->
            RewardedAdLoader.loadRewardedAd(context, this, floorPrice = floorPrice)
        is AdFormat.RI ->
            CrackleRewardedInterstitialAd.loader.loadAd(context, this, price = floorPrice)
        else -> {}
    }
}

// ────────────────────────────────────────────
//  Floor Price Refresh Logic
// ────────────────────────────────────────────

/**
 * Returns true if both of the ad unit's values are below 1 and at least the configured
 * number of minutes has passed since the last recorded refresh.
 */
private fun AdUnitConfig.shouldRefreshFloorPrices(): Boolean {
    // Minutes are converted to milliseconds, so n = 6 requires 360,000 ms since
    // SharedState.limits.a.
    return g < 1.0 && cj < 1.0 &&
        System.currentTimeMillis() - SharedState.limits.a >=
        SharedState.config.parallelCounterExpiryMinutes * 60000L
}

/**
 * Checks whether an ad unit ID is available for the given floor price.
 *
 * Mirrors [selectFloorPriceAdUnit] but returns a boolean instead of the selected ID.
 * For programmatic SSPs, checks the ad unit list is non-empty; for the others,
 * checks whether the floor price falls within an available tier.
 */
private fun AdUnitConfig.isFloorPriceSatisfied(context: Context, ssp: SSP, floorPrice: Double): Boolean {
    try {
        if (ssp.canSetFloorPriceProgrammatically()) {
            // The check uses the bare SSP name, so only the base prefix is tested, not the I, N or
            // A variants.
            return buildAdUnitList(context, ssp.name).isNotEmpty()
        } else {
            val (floorPriceAdUnitIds, floorPriceIncrement, numberOfAdUnitsPerFloorPrice) = getFloorPriceConfig(ssp.name)
            val adUnitList = floorPriceAdUnitIds.split(",").filter { it.isNotEmpty() }
            if (adUnitList.isEmpty()) return false
            val numberOfAdUnitLists = adUnitList.size / numberOfAdUnitsPerFloorPrice
            val floorPriceInCents = floorPrice * 100 - 1e-9
            // This must match the bound in selectFloorPriceAdUnit, so that "satisfied" means a
            // tier ID would actually be returned.
            return numberOfAdUnitLists * floorPriceIncrement >= ceil(floorPriceInCents).toInt()
        }
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "IS_FLOOR_PRICE_AD_UNIT_EXCEPTION")
        return false
    }
}
