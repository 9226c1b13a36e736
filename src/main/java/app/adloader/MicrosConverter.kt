package app.adloader

/** Hands a paid event's value, given in [unitsPerCurrency]ths of the currency (GMA: micros), on as currency units. */
object MicrosConverter {
    fun convert(value: Long, unitsPerCurrency: Int, onRevenue: (Double) -> Unit) {
        onRevenue(value.toDouble() / unitsPerCurrency)
    }
}
