package ad.cache

import android.content.Context
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.internal.Ref
import kotlin.math.max
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitConfig
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.InAppBid

/**
 * bidQueue is shared by every bid round and outlives each request.
 */
object BidRequester {
    val bidQueue = ConcurrentLinkedQueue<InAppBid>()

    /**
     * Requests a bid from each SSP in the list and reports the best one through the callbacks
     */
    fun requestBids(
        context: Context,
        inAppSspFloorPriceList: List<AdSource>,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitConfig,
        isPreCalculation: Boolean,
        errorFunc: (AdsError) -> Unit,
        func: (InAppBid) -> Unit
    ) {
        try {
            // Starts at the list size. Every entry must end in exactly one finishBidRound,
            // directly or through BidCallback, so only the last one reports. An empty list reports
            // nothing.
            val sspCalls = Ref.IntRef()
            sspCalls.element = inAppSspFloorPriceList.size
            // Expired bids are dropped before the highest is picked, so they never set a floor.
            bidQueue.removeAll(ExpiredAdFilter)
            val adapterFilter = AdapterNameFilter(adUnitInfo, inAppSspFloorPriceList)
            val highestBid = bidQueue.filter(adapterFilter).maxByOrNull { it.p }
                ?: InAppBid()

            inAppSspFloorPriceList.forEach { adapterEntry ->
                val sourceAdapter = adUnitInfo.q.items.firstOrNull { it.a == adapterEntry.ssp.name }
                var adSystemAdUnitId = sourceAdapter?.adUnitId ?: ""

                var isBanner = true
                // An empty adFormats throws here into the outer catch. With a configured ad unit
                // id and a unified (banner or native) first format, the request goes out as Native.
                if (adSystemAdUnitId.isNotEmpty() && adFormats[0].formatId.endsWith("Unified")) {
                    isBanner = false
                }

                if (isBanner) {
                    adSystemAdUnitId = FloorPriceUtils.selectFloorPriceAdUnit(
                        adUnitInfo, context, adapterEntry.ssp,
                        adapterEntry.ssp.name, max(adapterEntry.price, highestBid.p)
                    )
                }

                // If this SSP already owns the valid best queued bid, nothing is requested and its
                // slot counts as finished.
                if (AdFrequencyCapper.hasBid(highestBid) && (adapterEntry.ssp.name == highestBid.n)) {
                    finishBidRound(
                        sspCalls,
                        func,
                        errorFunc,
                        adUnitInfo,
                        inAppSspFloorPriceList,
                        CrackleAdErrors.internalError
                    )
                } else if (adSystemAdUnitId.isNotEmpty()) {
                    val bidFloor = max(adapterEntry.price, highestBid.p)

                    val floor = if (FloorPriceUtils.shouldRefreshFloorPrices(adUnitInfo)){
                        val floorBase = adUnitInfo.q.items.find { it.a == adapterEntry.ssp.name }?.c
                            ?: adUnitInfo.g
                        // With bidFloor 2.0, floorBase 0.2 and floorAdjustment 0.5, this gives 2.0
                        // * 0.8 / 0.5 = 3.2. floorAdjustment must differ from 1.0.
                        bidFloor * (1.0 - floorBase) / (1.0 - adUnitInfo.cj)
                    } else {
                        bidFloor
                    }

                    // The adjusted floor feeds only the add-on units; getBid itself receives
                    // bidFloor.
                    val addOnUnits =
                        FloorPriceUtils.getAddOnAdUnits(adUnitInfo, context, adapterEntry.ssp, floor)
                    // Timeout of this SSP, if one is configured at its position
                    val timeoutIndex = adUnitInfo.h.items.indexOf(adapterEntry.ssp.name)
                    // The timeout is found by the SSP's position in adapterNames. An absent name
                    // gives 0.
                    val adapterTimeout =
                        (adUnitInfo.cg.items.getOrNull(timeoutIndex) as Number?)?.toLong() ?: 0L
                    // A quarter of the adapter timeout is passed, so 4000 becomes 1000.
                    adapterEntry.ssp.getBid(
                        context, adSystemAdUnitId,
                        if (isBanner) adFormats[0] else AdFormat.N, bidFloor,
                        addOnUnits,
                        (adapterTimeout * 0.25).toLong(),
                        AdFetcher.adUnitIdFor(adUnitInfo, adapterEntry.ssp.name), adUnitInfo.b,
                        BidCallback(
                            sspCalls,
                            func,
                            errorFunc,
                            adUnitInfo,
                            inAppSspFloorPriceList
                        )
                    )
                    // Counters are recorded only for SSPs that were actually asked.
                    SspFrequencyCap.recordSspLoad(adUnitInfo, adapterEntry.ssp.name)
                    AdStatsTracker.recordSspRequest(adUnitInfo.b, adapterEntry.ssp.name, isPreCalculation)
                } else {
                    finishBidRound(
                        sspCalls,
                        func,
                        errorFunc,
                        adUnitInfo,
                        inAppSspFloorPriceList,
                        CrackleAdErrors.internalError
                    )
                }
            }
        } catch (exception: Throwable) {
            ErrorReporter.reportError(exception.stackTraceToString(), "MAX_BID_EXCEPTION")
            errorFunc(CrackleAdErrors.internalError)
        }
    }

    /**
     * Counts down one finished SSP call; once all have finished, reports the highest bid or the error
     * 
     * @param sspCalls Remaining SSP calls to track bid round completion
     * @param success Callback to invoke on success with the highest bid
     * @param failure Callback to invoke on failure
     * @param adUnitInfo Current ad unit configuration
     * @param inAppSspFloorPriceList List of SSPs with their floor prices
     * @param error Error to propagate on failure
     */
    fun finishBidRound(
        sspCalls: Ref.IntRef,
        success: (InAppBid) -> Unit,
        failure: (AdsError) -> Unit,
        adUnitInfo: AdUnitConfig,
        inAppSspFloorPriceList: List<AdSource>,
        error: AdsError
    ) {
        // Only the call that brings the count to zero reports. The winning bid is removed from the
        // queue, and failure receives this last call's error.
        if (--sspCalls.element == 0) {
            val bidRoundFilter = AdapterNameFilter(adUnitInfo, inAppSspFloorPriceList)
            val highestBid = bidQueue.filter(bidRoundFilter)
                .maxByOrNull { it.p }.also { if (it != null) bidQueue.remove(it) }
                ?: InAppBid()
            if (AdFrequencyCapper.hasBid(highestBid)) {
                success(highestBid)
            } else {
                failure(error)
            }
        }
    }
}
