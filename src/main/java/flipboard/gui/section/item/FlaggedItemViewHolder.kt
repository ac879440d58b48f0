/*
 * Shows a fixed message, inflated from a layout, in place of a hidden or flagged item; it keeps
 * the bound item only so that getItem can return it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/** Takes the place of an item the user hid or flagged: the message of [layoutRes] (its `flagged_item_text`). */
class FlaggedItemViewHolder(context: Context, parent: ViewGroup, layoutRes: Int) : AdItemHost {
    private val itemView: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
    private var feedItem: FeedItem? = null

    /**
     * Overriding bind, setClickListener and canScroll ends each cycle of AdItemHost's defaults
     * here, so the other names of each set reach these bodies.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = itemView

    override fun setClickListener(viewId: Int, onClickListener: View.OnClickListener?) {
        // An id the layout lacks is ignored.
        itemView.findViewById<View>(viewId)?.setOnClickListener(onClickListener)
    }

    /**
     * The message never scrolls, whatever the offset.
     */
    override fun canScroll(offset: Int): Boolean = false
}
