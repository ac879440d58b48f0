/*
 * Registers the like-state observer on the feed item while the view is attached to a window, and
 * removes it when the view detaches.
 */
package flipboard.gui.actionbar

import android.view.View
import flipboard.model.FeedItem

class ViewAttachListener internal constructor(private val item: FeedItem, private val observer: LikeStateObserver) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(observer)
    }
}
