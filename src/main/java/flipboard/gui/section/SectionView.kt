/*
 * Lets a section's flipping view act as a board view. Default methods map each board call onto a
 * few section methods, so an implementer supplies only those.
 */
package flipboard.gui.section

import android.os.Bundle
import flipboard.gui.board.SectionBoardView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A flipping view of a section's pages, as hosted by a board: the board calls map onto its pages.
 */
interface SectionView : SectionBoardView {
    val initialSection: Section
    fun saveInstanceState(): Bundle?
    fun isAtFirstPage(): Boolean
    fun isDismissed(): Boolean
    fun scrollToPage(index: Int)
    fun updateSnackbar(hasNewItems: Boolean = false)
    fun getCurrentItems(): List<FeedItem>?
    fun setActive(active: Boolean, forceAll: Boolean)
    fun onIdle()

    override fun isNglEnabled(): Boolean = false
    override fun getCurrentSection(): Section? = initialSection
    /**
     * Setting a board page scrolls to that page index.
     */
    override fun setPage(k: Int) = scrollToPage(k)
    /**
     * Enabling or disabling pages is setActive without forceAll.
     */
    override fun setPagesEnabled(b: Boolean) = setActive(b, false)
    /**
     * A null item list counts as empty, the same as a list with no items.
     */
    override fun isEmpty(): Boolean = getCurrentItems().isNullOrEmpty()
    override fun getSavedState(): Bundle? = saveInstanceState()
    override fun getFeedItems(): List<FeedItem>? = getCurrentItems()
    /**
     * The refreshing flag is not shown here; only scrollToTop has an effect, moving to page 0.
     */
    override fun setFeedRefreshing(refreshing: Boolean, scrollToTop: Boolean) {
        if (scrollToTop) scrollToPage(0)
    }
    /**
     * A board refresh only updates the snackbar, as if no new items had arrived.
     */
    override fun refresh() = updateSnackbar(false)
}
