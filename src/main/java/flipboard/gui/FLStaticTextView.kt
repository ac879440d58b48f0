package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A text view for text that doesn't change once laid out (titles, source names). */
open class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FLTextView(context, attrs)
