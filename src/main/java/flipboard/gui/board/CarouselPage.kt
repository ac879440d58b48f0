package flipboard.gui.board

import feed.FeedBoard

/**
 * A page of the home carousel: a followed section's board, or the board creation page (always last).
 */
sealed class CarouselPage(var position: Int) {
    class Section(position: Int, val section: flipboard.service.Section) : CarouselPage(position) {
        var boardView: FeedBoard? = null

        override fun toString() = "Section($position, ${section.remoteId})"
    }

    class Creation(position: Int) : CarouselPage(position) {
        override fun toString() = "Creation($position)"
    }
}
