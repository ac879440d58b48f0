package reactive

import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/** Turns a section's items into the stream of those that show in its feed: the sidebar and status items are left out. */
class StreamFilter : Function<List<FeedItem>, ObservableSource<FeedItem>> {
    override fun apply(items: List<FeedItem>): ObservableSource<FeedItem> =
        Observable.fromIterable(items.filter { !it.isSidebar() && !it.isStatus() })
}
