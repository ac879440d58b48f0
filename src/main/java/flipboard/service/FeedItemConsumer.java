/*
 * Holds the arguments of one feed load and forwards each item a stream emits to
 * SectionFeedLoader.onFeedItem together with them.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import io.reactivex.rxjava3.functions.Consumer;

public final class FeedItemConsumer implements Consumer<Object> {
    public final long updatedAt;
    public final User2 source;
    public final Section section;
    public final boolean forceRefresh;
    public final int pageIndex;
    public final FetchResult options;

    public FeedItemConsumer(long updatedAt, User2 source, Section section, boolean forceRefresh, int pageIndex, FetchResult options) {
        this.updatedAt = updatedAt;
        this.source = source;
        this.section = section;
        this.forceRefresh = forceRefresh;
        this.pageIndex = pageIndex;
        this.options = options;
    }

    @Override
    public final void accept(Object obj) {
        // The cast throws ClassCastException for any item that is not a FeedItem, and RxJava
        // reports it as an error of the stream.
        SectionFeedLoader.onFeedItem(updatedAt, source, section, forceRefresh, pageIndex, options, (FeedItem) obj);
    }
}
