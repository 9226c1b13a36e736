package callbacks

/** A callback taking one value of type A and returning R. */
typealias RevenueCallback<A, R> = (A) -> R
