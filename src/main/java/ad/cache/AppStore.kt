package ad.cache

import java.util.UUID
import tech.jalvalor.core_sdk.core.CoreConfig

/**
 * Starting values used before anything has been read from the local store.
 */
object AppStore {
    /**
     * A new random id for a stats payload that was never stored. It is saved with the payload,
     * so one install keeps the same id.
     */
    fun defaultKind(): String = UUID.randomUUID().toString()

    /**
     * The config in force until SdkInitializer reads the stored one.
     */
    fun loadConfig(): CoreConfig = CoreConfig()
}
