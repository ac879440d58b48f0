package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view of a section's feed hosted by a screen (a home carousel page or a section screen).
 */
interface SectionBoardView {
    fun isNglEnabled(): Boolean
    fun getCurrentSection(): Section?
    fun setPage(k: Int)
    fun setPagesEnabled(b: Boolean = true)
    fun isEmpty(): Boolean
    fun getSavedState(): Bundle?
    fun getFeedItems(): List<FeedItem>?
    fun setFeedRefreshing(refreshing: Boolean, scrollToTop: Boolean)
    fun refresh()
    fun onCreate(savedInstanceState: Bundle?)
    fun onDestroy()
}
