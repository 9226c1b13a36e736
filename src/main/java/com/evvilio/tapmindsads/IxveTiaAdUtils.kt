package com.evvilio.tapmindsads

import android.content.Context
import android.os.Handler
import android.os.Looper

object IxveTiaAdUtils {

    fun hasText(text: String?): Boolean {
        return !text.isNullOrEmpty()
    }

    /** The banner width in dp for a window [windowWidthPx] pixels wide. */
    fun getDefaultBannerWidth(context: Context, windowWidthPx: Int): Int {
        return (windowWidthPx / context.resources.displayMetrics.density).toInt()
    }

    fun dpToPx(context: Context, dp: Int): Int {
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    /** Posts [action] to the main thread. */
    fun runOnMainThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
