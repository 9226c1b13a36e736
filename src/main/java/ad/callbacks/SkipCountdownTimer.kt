/*
 * Drives the skip countdown of a full-screen ad. Each second it stores the remaining time on the
 * activity and shows it in the timer view, and when it finishes it turns that view into a close
 * button. Closing notifies the dismissal and reward listeners at most once and finishes the
 * activity. If timerView is not set yet, the tick or finish still updates remainingTimeMillis and
 * only reports an error.
 */
package ad.callbacks

import android.graphics.Typeface
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import ad.cache.ErrorReporter
import resources.SdkStrings
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.core.MainThreadRunner

internal class SkipCountdownTimer(
	private val activity: CrackleFullScreenActivity,
	millisInFuture: Long,
) : CountDownTimer(millisInFuture, 1000L) {
	override fun onFinish() {
		activity.remainingTimeMillis = 0L
		timerViewOrNull(activity)?.let { timer ->
			timer.text = "✕"
			timer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
			timer.setTypeface(Typeface.DEFAULT_BOLD)
			timer.setOnClickListener { onCloseClicked(activity, it) }
		} ?: ErrorReporter.reportError(
			errorMessage = "onFinish NOT INITIALIZED",
			type = "onFinish_EXCEPTION"
		)
	}

	override fun onTick(millisUntilFinished: Long) {
		activity.remainingTimeMillis = millisUntilFinished
		timerViewOrNull(activity)?.let { timer ->
			val seconds = (millisUntilFinished / 1000 + 1L).toInt()
			timer.text = activity.getString(SdkStrings.skipCountdown, seconds)
		} ?: ErrorReporter.reportError(
			errorMessage = "onTick NOT INITIALIZED",
			type = "onTick_EXCEPTION"
		)
	}

	companion object {
		// timerView is lateinit and may not be set yet when the timer fires
		private fun timerViewOrNull(activity: CrackleFullScreenActivity): TextView? =
			try {
				activity.timerView
			} catch (e: UninitializedPropertyAccessException) {
				null
			}

		private fun onCloseClicked(activity: CrackleFullScreenActivity, view: View) {
			// Listeners are notified through the main thread, and the activity is finished right
			// away.
			MainThreadRunner.runOnMainThread { notifyDismissedAndRewarded(activity) }
			activity.finish()
		}

		private fun notifyDismissedAndRewarded(activity: CrackleFullScreenActivity) {
			val adData = activity.adData
			// getAndSet fires the dismissal and the reward at most once per activity, however often
			// the close button is tapped.
			if (!activity.isAdDismissedTriggered.getAndSet(true)) {
				adData?.crackleAdListener?.onAdDismissed()
				adData?.crackleNewAdListener?.onAdDismissed()
				adData?.crackleUserRewardListener?.onUserRewarded(CrackleReward())
			}
		}
	}
}
