package tech.jalvalor.core_sdk

import ad.cache.AdCache
import ad.cache.SdkInitializer
import android.content.Context
import androidx.annotation.Keep
import kotlinx.coroutines.launch
import tech.jalvalor.altenia.core.domain.manager.ThreadManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's entry point. [initialize] starts the SDK once (ad/cache/SdkInitializer); each callback
 * runs on the main thread when that start has finished, or at once if it already has.
 */
@Keep
object CrackleSdk {
    private val started = AtomicBoolean(false)
    private val callbacks = ArrayList<Runnable>()
    private var finished = false

    fun initialize(context: Context, callback: Runnable) {
        val runNow = synchronized(callbacks) {
            if (!finished) callbacks.add(callback)
            finished
        }
        if (runNow) ThreadManager.runOnMainThread(callback)
        if (!started.compareAndSet(false, true)) return
        val appContext = context.applicationContext ?: context
        AdCache.scope.launch {
            SdkInitializer.run(appContext)
            val waiting = synchronized(callbacks) {
                finished = true
                callbacks.toList().also { callbacks.clear() }
            }
            waiting.forEach { ThreadManager.runOnMainThread(it) }
        }
    }
}
