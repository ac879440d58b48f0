package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.IdRes
import flipboard.gui.actionbar.FLToolbar

/** The tablet's bar over an item: its toolbar. */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    var toolbar: FLToolbar? = null

    private var labelsHidden = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(IdRes.toolbar)
    }

    /** Hides or shows the bar's labels (the texts of its toolbar), leaving its buttons. */
    fun setLabelsHidden(hidden: Boolean) {
        labelsHidden = hidden
        val bar = toolbar ?: return
        for (i in 0 until bar.childCount) {
            val child = bar.getChildAt(i)
            if (child is TextView) {
                child.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /** Draws the bar into [canvas] as a page shows it: the pages after an article's first without the labels. */
    fun drawBar(canvas: Canvas, hideLabels: Boolean) {
        val wereHidden = labelsHidden
        setLabelsHidden(hideLabels)
        draw(canvas)
        setLabelsHidden(wereHidden)
    }
}
