package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows an ad item on a section page. */
interface AdItemHost {
    fun bind(parentSection: Section?, section: Section?, item: FeedItem?)
    fun getItem(): FeedItem
    fun getView(): View
    fun setClickListener(viewId: Int, onClickListener: View.OnClickListener)
    fun canScroll(offset: Int): Boolean
    fun setActive(active: Boolean): Boolean = false
    fun isFullBleed(): Boolean = false
    /** Whether the view animates itself as its page flips in. */
    fun hasCustomAnimation(): Boolean = false
}
