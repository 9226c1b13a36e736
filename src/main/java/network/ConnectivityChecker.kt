package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.security.MessageDigest

/** Network state and id hashing for the bid request and the players. */
internal object ConnectivityChecker {

    private var connectivityManager: ConnectivityManager? = null

    /** Looks up the ConnectivityManager once, for the calls below. */
    fun prepareNetwork(context: Context) {
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /** Makes sure the asset cache folder (files/cached_assets_cr) exists. */
    fun prepareCache(context: Context) {
        File(context.filesDir, "cached_assets_cr").mkdirs()
    }

    private fun capabilities(context: Context): NetworkCapabilities? {
        val manager = connectivityManager
            ?: (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }

    /** True when the active network reaches the internet; false on any failure. */
    fun isConnected(context: Context): Boolean =
        runCatching {
            capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        }.getOrDefault(false)

    /**
     * The OpenRTB connection type of the active network: 1 ethernet, 2 wifi, 3 cellular,
     * 0 unknown or none (also on any failure).
     */
    fun connectionType(context: Context): Int =
        runCatching {
            val caps = capabilities(context)
            when {
                caps == null -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
                else -> 0
            }
        }.getOrDefault(0)

    /** Lower-case hex digest of [id] with [algorithm] ("SHA-1", "MD5"); "" for an empty id. */
    fun hashedId(context: Context, id: String, algorithm: String): String {
        if (id.isEmpty()) return ""
        return MessageDigest.getInstance(algorithm)
            .digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
