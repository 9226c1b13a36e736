package ad.cache

import g1.CacheWriter

class KeyForwarder(
    private val key: String
) {
    /**
     * The constructor key is stored as the value, under the country-code key.
     */
    suspend fun forward(writer: CacheWriter) {
        writer.saveKeyValue(
            key = ConfigFetcher2.countryCodeKey,
            value = key
        )
    }
}
