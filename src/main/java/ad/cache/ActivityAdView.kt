package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps track of ad views.
 */
data class ActivityAdView(
    val adViewMap: ConcurrentHashMap<Any, Boolean> = ConcurrentHashMap(),
    val isFirstTime: AtomicBoolean = AtomicBoolean(true)
)
