package support

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What the Mintegral adapter (ZZS5) keeps from its init call, and the settings its loads read.
 */
internal object DefaultRequest {
    /** The app key init was given. */
    @Volatile
    var appKey: String = ""

    /**
     * The network's parameter from the server config (the part before "$$$"); init waits for it, and
     * a failed Mintegral init logs it as pubKey.
     */
    @Volatile
    var classPath: String = ""

    /** How long (ms) after a load started ContextHelper holds its context; the config may set it after "$$$". */
    @Volatile
    var contextReleaseDelay: Long = 10_000L

    /** Callbacks of the init calls, run once the Mintegral SDK has started. */
    val initCallbacks = CopyOnWriteArrayList<() -> Unit>()

    /** Set by the first init call, so the Mintegral SDK is started only once. */
    val initStarted = AtomicBoolean(false)

    /** Whether video ads are loaded muted. */
    val muted = AtomicBoolean(false)
}
