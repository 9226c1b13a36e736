/*
 * Relays events from the full-screen activity to the holder's callback. A close (unless finished
 * is set) and a failed show both detach the callback, so later events go nowhere. Display and
 * viewability are passed on once, using the holder's flags, and clicks are passed on every time.
 */
package ads.bidding

import callbacks.AdCallback

class FullScreenCallbackProxy(private val holder: FullScreenAdHolder) : AdCallback {
    override fun onAdClosed() {
        try {
            if (!holder.finished.get()) {
                holder.callback?.onAdClosed()
                holder.callback = null
            }
        }catch (e:Throwable){}
    }

    override fun onAdFailedToShow(errCode: Int, errMsg: String) {
        try {
            holder.callback?.onAdFailedToShow(errCode, errMsg)
            holder.callback = null
        }catch (e:Throwable){}
    }

    override fun onAdClicked() {
        holder.callback?.onAdClicked()
    }

    // Forwarded only the first time
    override fun onAdDisplayed() {
        try {
            // The flag is set even when callback is null, so a display reported before the
            // callback is assigned is never forwarded.
            if (!holder.loaded.get()) {
                holder.callback?.onAdDisplayed()
                holder.loaded.set(true)
            }
        }catch (e:Throwable){}
    }

    // Forwarded only the first time
    override fun onAdViewabilityGenerated() {
        try {
            if (!holder.viewabilityReported.get()) {
                holder.callback?.onAdViewabilityGenerated()
                holder.viewabilityReported.set(true)
            }
        }catch (e:Throwable){}
    }
}
