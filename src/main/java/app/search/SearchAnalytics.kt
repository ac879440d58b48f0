/*
 * Logs search usage. Each log method creates a UsageEvent in the search category with its own
 * action (enter_bar, receive, interact or navigate), sets the fields, and submits it at once.
 * logReceive can also tag an optional performance Trace and stop it. Because this is an object,
 * every caller shares the same stateRelay of SearchState values and the same feedTypeLabels map.
 */
package app.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent
import app.util.Relay

internal object SearchAnalytics {

    /**
     * There is a single instance for the whole process, so every user of SearchAnalytics reaches
     * this same relay.
     */
    internal val stateRelay = Relay<SearchState>()

    /**
     * Loading and Empty are classes, not objects, so two instances are never equal; test them with
     * is rather than ==. Results keeps the item list together with the query that produced it.
     */
    internal sealed class SearchState {
        class Loading : SearchState()
        class Empty : SearchState()
        class Results(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
    }

    /**
     * Maps three feed type constants to label strings. Any other type looks up null, and the map
     * stays mutable even though the reference is val.
     */
    val feedTypeLabels = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    fun logEnterBar() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar,
                UsageEvent.EventCategory.search)
                .submit()
    }

    /**
     * Fills a receive event and submits it. The raw userInput goes under item_why and searchType
     * under item_type.
     */
    fun logReceive(
            searchTerm: String,
            userInput: String,
            numberItems: Int,
            searchType: String,
            topResultOffered: Int,
            navFrom: String,
            timeSpent: Long,
            success: Int,
            trace: Trace?) {
        val event = UsageEvent.create(UsageEvent.EventAction.receive,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.number_items, numberItems)
        event.set(UsageEvent.CommonEventData.item_type, searchType)
        event.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()
        // A null trace means only the usage event is sent. Otherwise each attribute is written as
        // a string before stop(), for example numberItems 12 becomes "12". The trace ends here, so
        // the caller must not stop it again.
        if (trace != null) {
            trace.putAttribute("search_term", searchTerm)
            trace.putAttribute("search_type", searchType)
            trace.putAttribute("number_items", numberItems.toString())
            trace.putAttribute("nav_from", navFrom)
            trace.putAttribute("success", success.toString())
            trace.stop()
        }
    }

    /**
     * searchTerm and userInput may be null and are set exactly as given.
     */
    fun logInteract(searchTerm: String?, userInput: String?, type: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.interact,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, type)
        event.submit()
    }

    /**
     * The event's type comes from item.feedType and section_id from item.remoteid. itemId is a
     * separate value supplied by the caller.
     */
    fun logNavigate(
            searchTerm: String,
            userInput: String,
            itemId: Int,
            item: SearchResultItem,
            topResultSelected: Int,
            navFrom: String,
            timeSpent: Long) {
        val event = UsageEvent.create(UsageEvent.EventAction.navigate,
                UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, item.feedType)
        event.set(UsageEvent.CommonEventData.item_id, itemId)
        event.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        event.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.submit()
    }
}
