package ad.cache

import g1.CacheWriter

object ClientConfigurator {
    /**
     * Suspends until the writer has saved ConfigFetcher2.inAppSspKey.
     */
    suspend fun configure(writer: CacheWriter) {
        writer.saveKey(ConfigFetcher2.inAppSspKey)
    }
}
