/*
 * A daemon Timer named shared-timer whose two schedule overloads catch IllegalStateException and
 * log a warning instead of throwing. Timer raises that exception when it is cancelled or when a
 * task was already scheduled. The failure counter is shared by both overloads and is never reset,
 * so the tenth failure over the timer's life is rethrown.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger
import java.util.Timer
import java.util.TimerTask

class SharedTimer : Timer("shared-timer", true) {

    private var failureCount = 0
    private val maxFailures = 10

    private fun handleScheduleFailure(e: IllegalStateException?) {
        // Because the increment comes first, failures 1 through 9 are logged and the tenth throws.
        if (++failureCount >= maxFailures) {
            throw e!!
        }
        if (Logger.root.isEnabled()) {
            val s = Logger.tag()
            if (e == null) {
                Log.w(s, "ignoring timer exception $failureCount")
            } else {
                Log.w(s, "ignoring timer exception $failureCount", e)
            }
        }
    }

    /**
     * Calling cancel makes every later schedule call fail and count toward the limit.
     */
    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleScheduleFailure(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleScheduleFailure(e)
        }
    }
}
