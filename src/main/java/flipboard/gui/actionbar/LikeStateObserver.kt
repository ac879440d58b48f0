/*
 * When a feed item's commentary changes, sets the toolbar's like menu icon from the item's liked
 * state. If the menu has no like item, the safe call skips the update.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem

class LikeStateObserver internal constructor(private val toolbar: FLToolbar, private val service: ConfigService) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        toolbar.menu.findItem(FLToolbar.likeItemId).let { menuItem ->
            menuItem?.setIcon(toolbar.getLikeIcon(service, item.isLiked))
        }
    }
}
