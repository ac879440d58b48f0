/*
 * Draws the divider lines of one section page. setItems stores the template and the full-bleed
 * flag, setSubViewsOrientation picks the portrait or the landscape areas, and each change
 * invalidates so onDraw repaints. Area positions are fractions of this view's width and height.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.gui.section.item.AdItemHost
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import util.ViewUtils

/**
 * Lies under the items of a flipping section page and draws the lines between their areas, as the page's
 * template places them (none on a full-bleed page).
 */
class SectionContentView(context: Context) : View(context) {
    private var template: SectionPageTemplate? = null
    private var portrait = true
    private var fullBleed = false
    /**
     * One dp wide, in the toolbar divider color.
     */
    private val paint = Paint().apply {
        color = ViewUtils.getColor(context, core.R.color.toolbar_divider)
        strokeWidth = resources.displayMetrics.density
    }

    init {
        // Clears the will-not-draw flag so that onDraw runs.
        setWillNotDraw(false)
    }

    fun setSubViewsOrientation(portrait: Boolean) {
        // Repaints only when the orientation actually changes.
        if (this.portrait != portrait) {
            this.portrait = portrait
            invalidate()
        }
    }

    fun setItems(template: SectionPageTemplate, items: List<FeedItem>, itemViewHolders: List<AdItemHost>, fullBleed: Boolean) {
        this.template = template
        this.fullBleed = fullBleed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val template = template ?: return
        if (fullBleed) return
        // Each area draws only its left and top edges, and only where they are inside the page, so
        // a divider between two areas is drawn once. Area(0.5, 0, 0.5, 0.5) on a 1000x800 view
        // draws a vertical line at x=500 from 0 to 400 and no top line, since its y is 0.
        for (area in template.getAreas(portrait)) {
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height
            if (area.getX(portrait) > 0f) canvas.drawLine(left, top, left, bottom, paint)
            if (area.getY(portrait) > 0f) canvas.drawLine(left, top, right, top, paint)
        }
    }
}
