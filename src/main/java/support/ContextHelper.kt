package support

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the context a Mintegral load was started with until the load lets it go, which ZZS5 does
 * DefaultRequest.contextReleaseDelay ms after starting it.
 */
internal object ContextHelper {
    private val contexts = CopyOnWriteArrayList<Context>()

    fun prepare(context: Context) {
        contexts.add(context)
    }

    fun release(context: Context) {
        contexts.remove(context)
    }
}
