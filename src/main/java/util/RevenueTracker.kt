package util

/** Passes an ad's revenue to the adapter's revenue callback: the price divided by [divisor] (1000 for a CPM). */
internal object RevenueTracker {
    fun track(price: Double, divisor: Double, callback: (Double) -> Unit) {
        callback(price / divisor)
    }
}
