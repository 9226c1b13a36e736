package callbacks

/** The plain callbacks the GMA adapters and their listeners pass around: an event, and a revenue value. */
typealias VoidCallback = () -> Unit
typealias RevenueCallback = (Double) -> Unit
