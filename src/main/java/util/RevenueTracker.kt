package util

/**
 * Passes an ad's revenue to the adapter's revenue callback: [revenue] (the network's CPM price)
 * divided by [price], the 1000 impressions it is quoted for.
 */
internal object RevenueTracker {
    fun track(revenue: Double, price: Double, callback: (Double) -> Unit) {
        callback(revenue / price)
    }
}
