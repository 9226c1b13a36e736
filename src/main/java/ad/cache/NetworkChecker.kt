/*
 * Checks whether the active network reports internet capability. ConnectivityManager is chained
 * through lets: the active network comes first, then its capabilities. It returns false when there
 * is no active network or no capabilities. When reading the state throws, it returns true.
 */
package ad.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkChecker {
    fun isInternetAvailable(context: Context): Boolean {
        return try {

            (context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager)

                .let {
                    it.activeNetwork to it
                }
                .let { (network, connectivityManager) ->
                    network ?: return false

                    connectivityManager.getNetworkCapabilities(network) to connectivityManager
                }
                .let { (networkCapabilities, _) ->
                    networkCapabilities
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        ?: return false
                }
        } catch (throwable: Throwable) {
            // A SecurityException, as thrown without network-state permission, goes unreported.
            // Every other throwable is reported. Both still fall through to true.
            when (throwable) {
                is SecurityException -> Unit
                else -> {
                    ErrorReporter.reportError(
                        throwable.stackTraceToString(),
                        "IS_INTERNET_AVAILABLE_EXCEPTION"
                    )
                }
            }

            // Assume a connection when the state cannot be read
            true
        }
    }
}
