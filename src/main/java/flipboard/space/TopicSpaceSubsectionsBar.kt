/*
 * Builds a vertical bar of three stacked children: a fixed-height header spacer, a horizontally
 * scrolling row of text tabs, and a thin underline, each shown or hidden on its own.
 * setSubsections rebuilds the tabs from a list of links and tags each tab with its remote id.
 * select then styles the tab whose tag matches as selected and bold. The selected id is kept in a
 * field, so a tap on the current tab does nothing and only a change of tab reaches the callback.
 */
package flipboard.space

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.ValidSectionLink
import quaravan.QuaraVanView

/**
 * The bar above a topic space: an optional header and a row of tabs, one for each subsection of the topic.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val headerView = View(context)
    /**
     * The tab row scrolls sideways without a visible scrollbar.
     */
    private val tabsScroller = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false }
    private val tabs = LinearLayout(context)
    private val underline = View(context)
    /**
     * Null until setSubsections runs; the tab click listeners compare against it to ignore taps on
     * the tab already selected.
     */
    private var selectedRemoteId: String? = null

    init {
        orientation = VERTICAL
        // The tab row goes inside the scroller, so a row wider than the bar can be scrolled
        // instead of clipped.
        tabsScroller.addView(tabs)
        // The header is 8 dp tall, converted to pixels: at density 2.0 it is 16 px.
        addView(headerView, LayoutParams.MATCH_PARENT, (8 * resources.displayMetrics.density).toInt())
        addView(tabsScroller, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The underline is one dp, at least 1 px: at density 0.75, toInt gives 0, which is coerced
        // to 1.
        addView(underline, LayoutParams.MATCH_PARENT, resources.displayMetrics.density.toInt().coerceAtLeast(1))
        // Translucent black, with an alpha of 0x1f out of 0xff.
        underline.setBackgroundColor(0x1f000000)
    }

    fun setShowUnderline(show: Boolean) {
        underline.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setHeaderViewVisible(visible: Boolean) {
        headerView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isHeaderViewVisible() = headerView.visibility == View.VISIBLE

    fun setSubsectionBarVisible(visible: Boolean) {
        tabsScroller.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun isSubsectionBarVisible() = tabsScroller.visibility == View.VISIBLE

    /** Shows a tab for each of [subsections], [selectedRemoteId]'s selected; a tapped tab is selected and passed to [onSelected]. */
    fun setSubsections(
        subsections: List<ValidSectionLink>,
        selectedRemoteId: String,
        savedState: QuaraVanView.SavedState,
        onSelected: (ValidSectionLink) -> Unit
    ) {
        // Giving the bar subsections always makes the tab row visible again, even if it was hidden
        // before.
        setSubsectionBarVisible(true)
        this.selectedRemoteId = selectedRemoteId
        // Old tabs are dropped so that repeated calls replace the row instead of appending to it.
        tabs.removeAllViews()
        val padding = (12 * resources.displayMetrics.density).toInt()
        for (link in subsections) {
            tabs.addView(TextView(context).apply {
                text = link.title
                // select matches tabs by this tag, so two links with the same remote id would both
                // show as selected.
                tag = link.remoteId
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // A tap on the tab already selected neither restyles the tabs nor calls
                    // onSelected.
                    if (this@TopicSpaceSubsectionsBar.selectedRemoteId != link.remoteId) {
                        select(link.remoteId)
                        onSelected(link)
                    }
                }
            })
        }
        // This runs after every tab is added, because select only styles existing children; if no
        // tag matches, no tab is selected.
        select(selectedRemoteId)
    }

    private fun select(remoteId: String) {
        selectedRemoteId = remoteId
        for (i in 0 until tabs.childCount) {
            // The cast holds because setSubsections adds only TextViews to this row.
            val tab = tabs.getChildAt(i) as TextView
            val selected = tab.tag == remoteId
            tab.isSelected = selected
            tab.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
        }
    }
}
