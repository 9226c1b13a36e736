package tech.jalvalor.core_sdk

import ad.cache.AdCache
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.backend.StandInBackend

/** What an app does before using the SDK, against the stand-in backend: used by the tests and examples. */
object TestHost {
    /** Starts a stand-in backend, points the SDK at it and gives the device a network with internet. */
    fun backend(): StandInBackend {
        val backend = StandInBackend()
        System.setProperty("crackle.api.baseUrl", backend.start())
        val connectivity = app().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        return backend
    }

    fun app(): Application = RuntimeEnvironment.getApplication()

    /** Runs the main looper until [condition] holds (the SDK works on background threads too), at most 20 s. */
    fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /** CrackleSdk.initialize, waiting until the callback ran and the GMA and Mintegral adapters are started. */
    fun initializeSdk() {
        var initialized = false
        CrackleSdk.initialize(app()) { initialized = true }
        waitFor { initialized && AdCache.sspMap.keys.containsAll(listOf("3", "5")) }
    }
}
