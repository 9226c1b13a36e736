package support

import android.content.Context
import java.lang.reflect.Modifier

/**
 * Hands a load's context to the Mintegral class the server config names (DefaultRequest.classPath):
 * its static Context fields get [prepare]'s context while the load runs, and the application context
 * again on [release], so an Activity is not held after DefaultRequest.contextReleaseDelay.
 */
internal object ContextHelper {
    fun prepare(context: Context) {
        setContext(context)
    }

    fun release(context: Context) {
        setContext(context.applicationContext ?: context)
    }

    private fun setContext(context: Context) {
        try {
            if (DefaultRequest.classPath.isEmpty()) return
            for (field in Class.forName(DefaultRequest.classPath).declaredFields) {
                if (Modifier.isStatic(field.modifiers) && Context::class.java.isAssignableFrom(field.type)) {
                    field.isAccessible = true
                    field.set(null, context)
                }
            }
        } catch (_: Throwable) {
        }
    }
}
