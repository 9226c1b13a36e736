package app.webview

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * The AlteNia SDK's built-in defaults and the keys of the settings TrackingHelper keeps in
 * storage.dataStore. A key is named after the server key it stores ("_1".."_3": ad type).
 */
object DefaultValues {

    /**
     * Rendering params used when a bid has none ("rP"): the player config of the video templates
     * and the config_params of the static full-screen ad (its close button).
     */
    const val defaultRenderingParams: String =
        """{"close":{"control_size":30,"horizontal_alignment":"right","vertical_alignment":"top","padding":10,"foreground_color":"#FFFFFF","background_color":"#80000000"}}"""

    /** Media types the players accept, best first. */
    val defaultPairs: List<String> = listOf(
        "video/mp4",
        "video/webm",
        "video/x-quicktime",
        "video/3gpp",
        "application/x-mpegURL",
        "application/x-mpegurl",
        "application/dash+xml"
    )

    /** Single-file media types, which may be downloaded to the asset cache before playing. */
    val cacheableMediaTypes: List<String> = listOf("video/mp4", "video/webm", "video/x-quicktime", "video/3gpp")

    // "oP" timing settings: "bT" deadline, "rL" per-minute limit and "eT" expiry per ad type,
    // "sET" / "vET" render timeouts.
    val bitrateSettingKey: Preferences.Key<Long> = longPreferencesKey("bT_1")
    val bitrateSettingAltKey: Preferences.Key<Long> = longPreferencesKey("bT_2")
    val bufferSettingKey: Preferences.Key<Long> = longPreferencesKey("bT_3")
    val skipOffsetPercentKey: Preferences.Key<Int> = intPreferencesKey("rL_1")
    val skipOffsetPercentAltKey: Preferences.Key<Int> = intPreferencesKey("rL_2")
    val skipOffsetPercentDefaultKey: Preferences.Key<Int> = intPreferencesKey("rL_3")
    val settingsExpiryKey: Preferences.Key<Long> = longPreferencesKey("eT_1")
    val settingsExpiryAltKey: Preferences.Key<Long> = longPreferencesKey("eT_2")
    val settingsExpiryDefaultKey: Preferences.Key<Long> = longPreferencesKey("eT_3")
    val progressTimeoutAKey: Preferences.Key<Long> = longPreferencesKey("sET")
    val progressTimeoutBKey: Preferences.Key<Long> = longPreferencesKey("vET")

    // "vP" macro values.
    val creativeUrlAKey: Preferences.Key<String> = stringPreferencesKey("cC")
    val creativeUrlBKey: Preferences.Key<String> = stringPreferencesKey("gSI")
    val playbackMethodsKey: Preferences.Key<String> = stringPreferencesKey("pBM")
    val creativeUrlDKey: Preferences.Key<String> = stringPreferencesKey("sU")
    val creativeUrlEKey: Preferences.Key<String> = stringPreferencesKey("aC")
    val creativeUrlFKey: Preferences.Key<String> = stringPreferencesKey("bAC")
    val creativeUrlGKey: Preferences.Key<String> = stringPreferencesKey("aD")
    val creativeUrlHKey: Preferences.Key<String> = stringPreferencesKey("aC_inventory")
}
