package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.IdRes
import app.resources.StringRes

/**
 * The page shown when the user pulls past the first (header) or last (footer) page of a section:
 * it tells whether letting go now refreshes the section.
 */
class PullToRefreshPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var notOverFlipTextId = StringRes.header_not_over_flip
    private var overFlipTextId = StringRes.header_over_flip
    private val stateText: TextView? get() = findViewById(IdRes.pull_to_refresh_text)

    override fun onFinishInflate() {
        super.onFinishInflate()
        setOverFlipped(false)
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverFlipTextId = textId
        setOverFlipped(false)
    }

    fun setStateOverFlipTextId(textId: Int) {
        overFlipTextId = textId
    }

    fun setOverFlipped(overFlipped: Boolean) {
        stateText?.setText(if (overFlipped) overFlipTextId else notOverFlipTextId)
    }
}
