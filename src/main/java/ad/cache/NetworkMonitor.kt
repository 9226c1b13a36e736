/*
 * Runs onNetworkAvailable as soon as the device has internet. It calls it directly at
 * construction, or otherwise registers networkCallback for internet-capable networks.
 * stopMonitoring rechecks connectivity, unregisters that callback and then runs
 * onNetworkAvailable.
 */
package ad.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Monitors network connectivity and triggers callback when connection is available
 */
class NetworkMonitor(
    val context: Context,
    val onNetworkAvailable: () -> Unit
) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkCallback = NetworkAvailabilityCallback(this)
    val fallbackCallback = NetworkAvailabilityCallback(this)

    companion object {
        /**
         * Once the network is available, stops monitoring and runs the callback
         */
        @JvmStatic
        fun stopMonitoring(monitor: NetworkMonitor) {
            // Without internet it does nothing and the callback stays registered.
            if (NetworkChecker.isInternetAvailable(monitor.context)) {
                try {
                    // A failed unregister is reported, but onNetworkAvailable still runs.
                    monitor.connectivityManager.unregisterNetworkCallback(monitor.networkCallback)
                } catch (exception: Throwable) {
                    ErrorReporter.reportError(exception.stackTraceToString(), "stopMonitoring_EXCEPTION")
                }
                monitor.onNetworkAvailable()
            }
        }
    }

    /**
     * This block runs after the properties above are set, which startMonitoring needs for
     * connectivityManager and networkCallback.
     */
    init {
        if (NetworkChecker.isInternetAvailable(context)) {
            onNetworkAvailable()
        } else {
            startMonitoring()
        }
    }

    /**
     * Begins monitoring for network connectivity
     */
    fun startMonitoring() {
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // A registration failure is only reported, under startMonitoring_EXCEPTION.
            connectivityManager.registerNetworkCallback(request, networkCallback)
        } catch (exception: Throwable) {
            ErrorReporter.reportError(exception.stackTraceToString(), "startMonitoring_EXCEPTION")
        }
    }
}
