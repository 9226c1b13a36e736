package callbacks

/** The onDone callback of the SSP loads and shows. */
typealias VoidCallback = () -> Unit

/** The onRevenue callback of the SSP loads and shows: gets each paid value. */
typealias RevenueCallback = (Double) -> Unit
