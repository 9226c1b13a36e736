package callback

/** The onRevenue callback of the SSP loads: gets each paid value. */
typealias RevenueCallback = (Double) -> Unit
