package app.ui

import android.text.method.LinkMovementMethod
import android.widget.TextView

/**
 * Helpers for the spans of text views: spans whose color follows the view's state, and clickable spans.
 */
object ToastHelper2 {
    /** A span drawn in a color that can be changed in place, e.g. when its view is selected. */
    interface TintableSpan {
        fun setColor(color: Int)
    }

    /** Lets the clickable spans of [textView] receive taps. */
    @JvmStatic
    fun refreshSpans(textView: TextView) {
        if (textView.movementMethod !is LinkMovementMethod) {
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }
}
