package viewability

import android.graphics.Rect
import android.view.View

/**
 * Runs [action] once on the main thread when [view] is on screen [delayMillis] after [start]; while
 * it is not, the check is repeated every [delayMillis].
 */
class DelayedTask(private val view: View, private val action: () -> Unit, private val delayMillis: Long) {

    fun start() {
        view.postDelayed({
            if (view.isShown && view.getGlobalVisibleRect(Rect())) action() else start()
        }, delayMillis)
    }
}
