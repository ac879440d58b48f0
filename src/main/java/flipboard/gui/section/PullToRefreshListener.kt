package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FeedItemHandler

/** Refreshes the section when the user lets go of the header page pulled in before the first page. */
class PullToRefreshListener(private val page: PullToRefreshPage, private val sectionView: SectionView) : FlipView.OverFlipListener {
    override fun onOverFlip(overFlipped: Boolean) = page.setOverFlipped(overFlipped)

    override fun onOverFlipReleased() {
        page.setOverFlipped(false)
        FeedItemHandler.refreshSection(sectionView.initialSection, true, false)
    }
}

/** Used as the footer when loading more is disabled: letting go after the last page goes back to the top and refreshes. */
class PullToRefreshListener2(private val page: PullToRefreshPage, private val sectionView: SectionView) : FlipView.OverFlipListener {
    override fun onOverFlip(overFlipped: Boolean) = page.setOverFlipped(overFlipped)

    override fun onOverFlipReleased() {
        page.setOverFlipped(false)
        sectionView.scrollToPage(0)
        FeedItemHandler.refreshSection(sectionView.initialSection, true, false)
    }
}
