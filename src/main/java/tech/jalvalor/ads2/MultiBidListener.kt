/*
 * Handles one MBridge bid response among several issued together, sharing a remaining counter and
 * a notified flag with sibling listeners. A bid priced at or above minPrice gets a win notice, is
 * stored as an InAppBid and signals readiness once per round. A low or missing bid gets a loss
 * notice. When the last outstanding listener fails and none has signaled, the load callback
 * receives an error.
 */
package tech.jalvalor.ads2

import android.content.Context
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidResponsed
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.NullAdViewListener
import tech.jalvalor.s5.ZZS5

class MultiBidListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val remaining: AtomicInteger,
    private val notified: AtomicBoolean,
    private val loadCallback: AdLoadCallback,
    private val minPrice: Double,
    private val context: Context,
    private val adId: String,
    private val entry: Map.Entry<*, *>,
    private val fallbackPrice: Double
) : BidListennning {
    override fun onSuccessed(bidResponsed: BidResponsed?) {
        // A null response, a null price or a price below minPrice all yield null and take the loss
        // branch; with minPrice 0.5, a price of 0.4 is rejected and 0.5 is accepted.
        val price = bidResponsed?.price?.toDouble()?.takeIf { it >= minPrice }
        price?.let { p ->
            bidResponsed!!.sendWinNotice(context)
            // entry.value must be a Pair whose first is a String, or this throws
            // ClassCastException. The expiry is 3,000,000 ms ahead.
            NullAdViewListener.addBid(
                InAppBid(
                    p,
                    // the bid stays valid for 50 minutes
                    System.currentTimeMillis() + 50 * 60 * 1000,
                    adapter.name,
                    listOf(
                        bidResponsed.bidToken,
                        adFormat,
                        p
                    ),
                    adId,
                    true,
                    (entry.value as Pair<*, *>).first as String
                )
            )
            // compareAndSet lets only the first winning listener call onAdReady; later winners
            // still add their bids.
            if (notified.compareAndSet(false, true)) loadCallback.onAdReady()
        } ?: run {
            adapter.updateAdFormatCalled(adFormat)
            bidResponsed?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            // Only the listener whose decrement brings the count to zero reports the error, and
            // only if no sibling has already signaled ready.
            if (remaining.decrementAndGet() == 0 && !notified.get()) loadCallback.onAdError(
                AdsError(-1, "Has no bid")
            )
            // This report shows fallbackPrice as c, not minPrice, next to the raw response and its
            // price.
            val errorMessage = "p0=$bidResponsed&price=${bidResponsed?.price}&c=$fallbackPrice"
            adapter.reportError(errorMessage)
        }
    }

    /**
     * A failed request counts toward the shared remaining total like a rejected bid, but sends no
     * loss notice and no report.
     */
    override fun onFailed(str: String?) {
        adapter.updateAdFormatCalled(adFormat)
        if (remaining.decrementAndGet() == 0 && !notified.get()) loadCallback.onAdError(
            AdsError(-1, str.orEmpty())
        )
    }
}
