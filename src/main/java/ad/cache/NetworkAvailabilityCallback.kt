/*
 * When any network becomes available, it calls NetworkMonitor.stopMonitoring with the monitor that
 * owns it. The alias reuses this class as the fallback callback.
 */
package ad.cache

import android.net.ConnectivityManager
import android.net.Network

class NetworkAvailabilityCallback(@JvmField val parent: NetworkMonitor) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        NetworkMonitor.stopMonitoring(parent)
    }
}

/** NetworkMonitor's second callback is the same class. */
typealias FallbackNetworkCallback = NetworkAvailabilityCallback
