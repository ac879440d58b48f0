package app.ui

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * Spans used in feed text.
 */
object TextSpans {
    /** A web link drawn in the link color, without underline. */
    class UrlSpan(url: String, private var color: Int) : URLSpan(url), ToastHelper2.TintableSpan {
        override fun setColor(color: Int) {
            this.color = color
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }
}
