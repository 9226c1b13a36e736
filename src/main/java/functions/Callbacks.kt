package functions

/** A callback without argument or result. */
typealias VoidCallback = () -> Unit

/** A callback from [A] to [R]; the engine's revenue and name callbacks. */
typealias RevenueCallback<A, R> = (A) -> R
