package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.AdTracker
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.functions.Consumer

class SectionPaginator {

    private class GroupPageCreator(private val paginator: SectionPaginator)
        : Function1<FeedItem, Unit> {
        override fun invoke(p1: FeedItem) {
            paginator.createPageAfterCurrentGroup(p1)
        }
    }

    // Expands a plain group into its child items, remembering the group itself.
    private class GroupItemExpander(
        private val groupItems: MutableList<FeedItem>
    ) : Function1<FeedItem, Sequence<FeedItem>> {
        override fun invoke(item: FeedItem): Sequence<FeedItem> {
            return if (item.isGroup() && !item.isStoryBoard() && !item.isDiscoMod()) {
                groupItems.add(item)
                item.items?.forEach { subItem ->
                    subItem.parentGroup = item
                }
                item.items?.asSequence() ?: emptySequence()
            } else sequenceOf(item)
        }
    }

    // Marks only the first received result as coming from the cache.
    class CacheResultConsumer<T : Any>(
        private val flag: AtomicReference<Boolean?>,
        private val paginator: SectionPaginator
    ) : Consumer<T> {
        override fun accept(o: T) {
            if (flag.get() == true) {
                flag.set(false)
                paginator.setFetchSource("cache")
            }
        }
    }

    private class RefreshAfterUpdate(
        private val paginator: SectionPaginator,
        private val adData: AdTracker.AdItemData
    ) : Function0<Unit> {
        override fun invoke() {
            paginator.setCurrentAd(adData)
            paginator.onPlaceAd()
        }
    }
}
