/*
 * A text view that, when touch scaling is on, animates its scale to 0.95 on press and back to 1 on
 * release or cancel. Every touch is then passed on to the normal handling.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView

/**
 * A topic's tag in the topic picker; it shrinks a little while pressed when touch scaling is on.
 */
class TopicTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    private var touchScalingEnabled = false

    fun setTouchScalingEnabled(enabled: Boolean) {
        touchScalingEnabled = enabled
    }

    fun setTopicText(title: CharSequence?) {
        text = title
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100).start()
                // CANCEL is included so that a gesture taken away from the view still restores
                // full size.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
        }
        // Returning the superclass result keeps clicks and pressed state working; the scaling
        // never consumes the event.
        return super.onTouchEvent(event)
    }

    private companion object {
        const val PRESSED_SCALE = 0.95f
    }
}
