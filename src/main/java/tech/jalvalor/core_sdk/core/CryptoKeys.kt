package tech.jalvalor.core_sdk.core

/**
 * The AES key for encrypted server payloads. The SDK ships no key: the app supplies it through the
 * system property "crackle.secretKey"; without it the key is empty and decryption fails.
 */
internal object CryptoKeys {
    fun secretKey(): String = System.getProperty("crackle.secretKey", "")
}
