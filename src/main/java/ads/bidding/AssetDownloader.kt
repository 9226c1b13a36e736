/*
 * Fetches one remote ad asset over HTTP into a private cache folder and then stores its local file
 * URL on the owning ad. download() connects with 15-second connect and read timeouts, builds a
 * unique file name, copies the response body to disk and then updates the ad. Any failure ends
 * silently and leaves the ad's fields unchanged.
 */
package ads.bidding

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.altenia.ads.CrackleRtbRewardedAd

// Saves the asset under the app's files folder and records its local file URL on the ad
class AssetDownloader(
    private val url: String,
    private val assetType: String,
    private val ad: CrackleRtbRewardedAd
) {
    suspend fun download() {
        try {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.run {
                    doInput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                    connect()
                }
                val responseCode = connection.responseCode
                // A non-2xx status stops here, so no file is written and no ad field is set.
                if (responseCode !in 200..299) return
                val random = (10000..99999).random()
                val timestamp = System.currentTimeMillis()
                // The name is the type, a five-digit random number and the epoch millis run
                // together. For example, 42713 and 1700000000000 give video_427131700000000000
                // plus the resolved extension.
                val randomFileName = "${assetType}_${random}${timestamp}.${
                    CrackleRtbRewardedAd.resolveFileExtension(ad, url, assetType)
                }"
                // mkdirs runs only when the folder is missing, and any exception here becomes
                // null, which ends the download.
                val directory = try {
                    File(ad.context?.filesDir,"cached_assets_cr")
                        .apply { if (!exists()) mkdirs() }
                }catch (e:Throwable){ null }
                if(directory==null) return
                val destinationFile = File(directory, randomFileName)
                connection.inputStream.use { input ->
                    FileOutputStream(destinationFile).use { output -> input.copyTo(output) }
                }
                val fileUrl = "file://" + destinationFile.absolutePath
                // Only "video" and "icon" are recorded. A video download also sets assetDownloaded.
                when (assetType) {
                    "video" -> { ad.localVideoUrl = fileUrl; ad.assetDownloaded.set(true) }
                    "icon" -> ad.localIconUrl = fileUrl
                }
            } finally {
                // This runs on every exit from the inner try, including the early returns; the
                // outer catch then drops any exception.
                connection?.disconnect()
            }
        }catch (e: Throwable) {}
    }
}
