/*
 * Evaluates one MBridge bid for a rewarded placement, sharing a remaining counter and a notified
 * flag with the other listeners of the same round. An accepted bid, priced at least minPrice, gets
 * a win notice and is queued as an InAppBid carrying its token and payload. It fires onAdReady at
 * most once per round. Rejected or failed bids decrement the counter, and the last one fires an
 * error if nothing signaled ready.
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
import tech.jalvalor.core_sdk.core.InAppBid
import tech.jalvalor.core_sdk.core.AdLoadCallback
import tech.jalvalor.core_sdk.core.NullAdViewListener
import tech.jalvalor.s5.ZZS5

class RewardedBidListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val remaining: AtomicInteger,
    private val notified: AtomicBoolean,
    private val loadCallback: AdLoadCallback,
    private val minPrice: Double,
    private val context: Context,
    private val adId: String,
    private val payload: String
) : BidListennning {
    override fun onSuccessed(bidResponsed: BidResponsed?) {
        // With minPrice 1.2, a price of 1.5 is kept, while 1.0 or a null response falls through to
        // the run branch.
        val price = bidResponsed?.price?.toDouble()?.takeIf { it >= minPrice }
        price?.let { value ->
            bidResponsed!!.sendWinNotice(context)
            // Unlike MultiBidListener, the bid data is only the token, and the stored string comes
            // straight from payload.
            NullAdViewListener.addBid(
                InAppBid(
                    value,
                    // the bid stays valid for 50 minutes
                    System.currentTimeMillis() + 50 * 60 * 1_000,
                    adapter.name,
                    bidResponsed.bidToken,
                    adId,
                    true,
                    payload
                )
            )
            if (notified.compareAndSet(false, true)) loadCallback.onAdReady()
        } ?: run {
            adapter.updateAdFormatCalled(adFormat)
            bidResponsed?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
            // Accepted bids never decrement remaining, so with three listeners where one wins, the
            // count stays above zero and no error is sent.
            if (remaining.decrementAndGet() == 0 && !notified.get())
                loadCallback.onAdError(AdsError(-1, "Has no bid"))
            // Here c carries minPrice.
            val failMessage = "p0=$bidResponsed&price=${bidResponsed?.price}&c=$minPrice"
            adapter.reportError(failMessage)
        }
    }

    override fun onFailed(str: String?) {
        adapter.updateAdFormatCalled(adFormat)
        if (remaining.decrementAndGet() == 0 && !notified.get())
            loadCallback.onAdError(AdsError(-1, str.orEmpty()))
    }
}
