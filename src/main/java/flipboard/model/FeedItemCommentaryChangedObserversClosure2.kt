/*
 * Creates the empty, weakly referenced observer list for commentary changes, with an initial
 * capacity of five.
 */
package flipboard.model

import java.lang.ref.WeakReference
import java.util.ArrayList

internal object FeedItemCommentaryChangedObserversClosure2 : () -> MutableList<WeakReference<FeedItem.CommentaryChangedObserver>> {
    override fun invoke(): MutableList<WeakReference<FeedItem.CommentaryChangedObserver>> = ArrayList(5)
}
