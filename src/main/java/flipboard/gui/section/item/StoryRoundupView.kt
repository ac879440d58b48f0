package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view of a story roundup item in a section: a tap on it opens the roundup's web page at its start.
 */
class StoryRoundupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
