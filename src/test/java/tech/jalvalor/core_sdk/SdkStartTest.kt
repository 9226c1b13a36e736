/*
 * Checks that CrackleSdk.initialize fetches the ad-unit map from the TestHost backend, runs its
 * callback exactly once, registers the networks the map lists and saves state to a DataStore file.
 * registered is captured inside the callback, so it shows AdCache.adsByKey as it stood when the
 * callback ran.
 */
package tech.jalvalor.core_sdk

import ad.cache.AdCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.TestHost.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    private val backend = TestHost.backend()

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("crackle.api.baseUrl")
    }

    @Test
    fun initializeFetchesConfigSavesStateAndStartsTheListedNetworks() {
        val app = TestHost.app()
        var initialized = 0
        // When the callback runs, the fetched map is in and the networks it lists are registered.
        var registered = emptySet<String>()
        CrackleSdk.initialize(app) { initialized++; registered = AdCache.adsByKey.keys.toSet() }
        // Waits on sspMap too, since it can fill after the callback has run.
        waitFor { initialized == 1 && AdCache.sspMap.keys.containsAll(listOf("3", "5")) }

        assertEquals(1, initialized)
        assertTrue(backend.requests.any { it.path == "/user-module/v7/getAppIdAdUnitsMap" })
        assertEquals("stand-in-interstitial", AdCache.config.adUnits.items.first { it.formatId == "Interstitial" }.b)
        assertTrue(registered.toString(), registered.containsAll(listOf("3", "5", "13")))
        assertTrue(AdCache.sspMap.keys.toString(), AdCache.sspMap.keys.containsAll(listOf("3", "5")))
        // The preferences file is written asynchronously, hence the wait.
        assertTrue(waitFor { File(app.filesDir, "datastore/crackle_sdk.preferences_pb").exists() })
    }
}
