package flipboard.gui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Of the delegates of a touch, the one that claims the stream keeps it; the others get a cancel. */
@RunWith(RobolectricTestRunner::class)
class ExclusiveTouchListenerTest {

    /** The cancel stays a cancel while the other delegates have it, even when one obtains an event of its own meanwhile. */
    @Test
    fun theOtherDelegatesGetACancelThatStaysACancel() {
        val claiming = View.OnTouchListener { _, event -> event.action == MotionEvent.ACTION_DOWN }
        val seen = mutableListOf<Int>()
        val other = View.OnTouchListener { _, event ->
            val time = SystemClock.uptimeMillis()
            MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 0f, 0f, 0)
            seen += event.action
            false
        }
        val view = View(RuntimeEnvironment.getApplication())
        view.setOnTouchListener(ExclusiveTouchListener(claiming, other))

        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(listOf(MotionEvent.ACTION_CANCEL), seen)
    }
}
