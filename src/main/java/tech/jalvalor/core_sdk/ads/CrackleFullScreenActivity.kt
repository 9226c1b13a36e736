/*
 * Shows a full-screen ad whose data is placed in fullScreenAdDataMap under the id given in the
 * AD_ID intent extra. onCreate takes that entry out of the map, then either places the ad's view
 * under a countdown badge or hands the activity to the ad's show callback. Missing data or any
 * exception reports an error and finishes. isAdDismissedTriggered lets at most one failed-to-show
 * or dismissed callback reach the listeners per activity instance. onPause and onResume stop and
 * restart the countdown, and onDestroy releases the native ad or WebView and clears the ad data's
 * references.
 */
package tech.jalvalor.core_sdk.ads

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import callbacks.FullScreenBackCallback
import ad.callbacks.SkipCountdownTimer

import ad.cache.AdCache
import ad.cache.ErrorReporter
import ad.cache.FullScreenAdData

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.CrackleAdErrors
import tech.jalvalor.core_sdk.core.MainThreadRunner

@Keep
class CrackleFullScreenActivity : AppCompatActivity() {

    companion object {
        /**
         * Entries are removed when read, so each ad data is used by at most one activity launch.
         */
        val fullScreenAdDataMap = ConcurrentHashMap<String, FullScreenAdData>()
    }

    var adData: FullScreenAdData? = null
    private var countDownTimer: CountDownTimer? = null
    var remainingTimeMillis = 0L
    lateinit var timerView: TextView
    val isAdDismissedTriggered = AtomicBoolean(false)
    private lateinit var callback: OnBackPressedCallback

    @SuppressLint("UseKtx")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            callback = FullScreenBackCallback()
            onBackPressedDispatcher.addCallback(this, callback)

            val adId = intent.getStringExtra("AD_ID")
            // A second launch with the same id finds nothing and takes the error path below, which
            // lists the remaining keys joined by "-".
            adData = adId?.let { fullScreenAdDataMap.remove(it) }

            if (adData == null) {
                ErrorReporter.reportError(
                    errorMessage = "?adId=$adId&adData=${fullScreenAdDataMap.keys.joinToString("-")}",
                    type = "FSN_AD_DATA_NULL_EXCEPTION"
                )
                finish()
                return
            }

            val rooView = FrameLayout(this)

            val adView = adData?.viewGroup
            val adShowCallback = adData?.adShowCallback

            // With neither a view nor a show callback there is nothing to display, so the
            // listeners get onAdFailedToShow with internalError and the activity closes.
            if (adView == null && adShowCallback == null) {
                ErrorReporter.reportError(
                    errorMessage = "?sspName=${adData?.sspName}&adTime=${adData?.durationInSec}",
                    type = "FSN_AD_VIEW_NULL_EXCEPTION"
                )
                MainThreadRunner.runOnMainThread {
                    if (!isAdDismissedTriggered.getAndSet(true)) {
                        adData?.crackleAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                        adData?.crackleNewAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                    }
                }
                finish()
                return
            }

            adView?.let { view ->
                remainingTimeMillis = (adData?.durationInSec ?: 5) * 1000L

                (view.parent as? ViewGroup)?.removeView(view)
                // A view can have only one parent, so it is detached from any earlier parent
                // before this add.
                rooView.addView(view)

                // Top margin
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { adViewLayoutParams ->
                    adViewLayoutParams.topMargin = try {
                        (TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            AdCache.config.ap
                                .toFloat(),
                            applicationContext.resources.displayMetrics
                        )).toInt()
                    } catch (e: Throwable) {
                        // If converting AdCache.config.ap from dp fails, the ad view gets no top
                        // margin.
                        0
                    }
                }
                view.layoutParams = (view.layoutParams as? ViewGroup.MarginLayoutParams)

                timerView = TextView(this).apply {
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        AdCache.config.aq.toFloat(), resources.displayMetrics
                    ).toInt()
                    val sideMargin = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        8f, resources.displayMetrics
                    ).toInt()
                    val marginTop = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        AdCache.config.am.toFloat(),
                        resources.displayMetrics
                    ).toInt()
                    // A value of 0 in AdCache.config.al puts the badge at the top start corner and
                    // any other value at the top end. Both side margins are set, so the 8 dp gap
                    // holds on either side.
                    val timerGravity = if (AdCache.config.al == 0)
                        Gravity.TOP or Gravity.START else
                        Gravity.TOP or Gravity.END

                    layoutParams = FrameLayout.LayoutParams(size, size, timerGravity).apply {
                        marginStart = sideMargin
                        topMargin = marginTop
                        marginEnd = sideMargin
                    }
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.WHITE)
                    }

                    gravity = Gravity.CENTER
                    setTextColor(Color.BLACK)

                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)

                    // The elevation keeps the badge drawn above the ad view added earlier to the
                    // same FrameLayout.
                    elevation = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        24f,
                        resources.displayMetrics
                    )

                    setShadowLayer(6f, 0f, 4f, Color.WHITE)
                }
                rooView.addView(timerView)

                // These fire before the countdown starts and before the content is set; only the
                // new listener gets onAdImpression.
                adData?.crackleAdListener?.onAdDisplayed()
                adData?.crackleNewAdListener?.onAdDisplayed()
                adData?.crackleNewAdListener?.onAdImpression()

                startTimer()
                setContentView(rooView)
            } ?: adShowCallback?.let { callback ->
                setContentView(rooView)
                // In this path the root stays empty for the callback to fill. No countdown starts
                // and remainingTimeMillis stays 0, so onResume never starts one.
                callback.invoke(this)
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                t.stackTraceToString(),
                type = "FULL_SCREEN_ON_CREATE_EXCEPTION"
            )
            // Any failure above, including one thrown by a listener, is reported; the guard keeps
            // a second terminal callback from firing.
            MainThreadRunner.runOnMainThread {
                if (!isAdDismissedTriggered.getAndSet(true)) {
                    adData?.crackleAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                    adData?.crackleNewAdListener?.onAdFailedToShow(CrackleAdErrors.internalError)
                }
            }
            finish()
        }
    }

    override fun onDestroy() {
        try {
            MainThreadRunner.runOnMainThread {
                if (!isAdDismissedTriggered.getAndSet(true)) {
                    adData?.crackleAdListener?.onAdDismissed()
                    adData?.crackleNewAdListener?.onAdDismissed()
                }
            }
            countDownTimer?.cancel()
            val adDataCleanupObject = adData?.adCleanup

            // A native ad is destroyed through the SSP found in AdCache.sspMap under sspName; if
            // none is found, no cleanup happens. WebView cleanup errors are ignored.
            when (adDataCleanupObject) {
                is CrackleNativeAd -> {
                    val ssp = AdCache.sspMap[adData?.sspName]
                    ssp?.destroyNativeAd(adDataCleanupObject)
                }

                is WebView -> {
                    try {
                        adDataCleanupObject.apply {
                            stopLoading()
                            loadUrl("about:blank")
                            clearHistory()
                            removeAllViews()
                            destroy()
                        }
                    } catch (e: Throwable) {
                    }
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                t.stackTraceToString(),
                type = "FULL_SCREEN_ON_DESTROY_EXCEPTION"
            )
        }
        // These run even when cleanup above threw, so the ad data no longer holds views, listeners
        // or callbacks.
        adData?.viewGroup = null
        adData?.adShowCallback = null
        adData?.durationInSec = null
        adData?.adCleanup = null
        adData?.crackleAdListener = null
        adData?.crackleNewAdListener = null
        adData?.crackleUserRewardListener = null
        adData = null

        countDownTimer = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, which already started a timer; startTimer cancels
        // the running one first, so only one countdown is active.
        if (remainingTimeMillis > 0L) {
            startTimer()
        }
    }

    private fun startTimer() {
        try {
            countDownTimer?.cancel()
            countDownTimer = SkipCountdownTimer(this, remainingTimeMillis).start()
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                t.stackTraceToString(),
                type = "FULL_SCREEN_START_TIMER_EXCEPTION"
            )
            // The ad is closed as dismissed and onUserRewarded is called with a default
            // CrackleReward, even when dismissal was already reported.
            MainThreadRunner.runOnMainThread {
                if (!isAdDismissedTriggered.getAndSet(true)) {
                    adData?.crackleAdListener?.onAdDismissed()
                    adData?.crackleNewAdListener?.onAdDismissed()
                }
                adData?.crackleUserRewardListener?.onUserRewarded(CrackleReward())
            }
            finish()
        }
    }

    /**
     * With no call to super, back presses that reach this method do not close the activity.
     */
    override fun onBackPressed() {
        // Do Nothing
    }

}
