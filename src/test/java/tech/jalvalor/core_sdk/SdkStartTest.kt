package tech.jalvalor.core_sdk

import ad.cache.AdCache
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.backend.StandInBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val backend = StandInBackend()
    private lateinit var app: Application

    @Before
    fun startBackend() {
        System.setProperty("crackle.api.baseUrl", backend.start())
        app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun initializeFetchesConfigSavesStateAndStartsTheListedNetworks() {
        var initialized = 0
        CrackleSdk.initialize(app) { initialized++ }
        waitFor { initialized == 1 && AdCache.sspMap.keys.containsAll(listOf("3", "5")) }

        assertEquals(1, initialized)
        assertTrue(backend.requests.any { it.path == "/user-module/v7/getAppIdAdUnitsMap" })
        assertEquals("stand-in-interstitial", AdCache.config.adUnits.items.first { it.formatId == "Interstitial" }.b)
        assertTrue(AdCache.sspMap.keys.toString(), AdCache.sspMap.keys.containsAll(listOf("3", "5")))
        waitFor { File(app.filesDir, "datastore/crackle_sdk.preferences_pb").exists() }
        assertTrue(File(app.filesDir, "datastore/crackle_sdk.preferences_pb").exists())
    }
}
