/*
 * Keeps the latest query, its start time and its categories as shared state. search sets them,
 * showResults fills the adapter from them, and the see-more and click handlers reuse them. Because
 * of this, expanding a category needs no new request, and each analytics event carries the query
 * and the elapsed time. The adapter calls back into this class through the six function objects it
 * is built with.
 */
package app.search

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.view.inputmethod.EditorInfo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.LayoutNavigator
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.service.FlipboardManager
import util.observeOnMain

/**
 * The host of the search results: searches the server, lists the results category by category in a
 * [SearchResultsAdapter] (at most [ROWS_PER_CATEGORY] rows each, the rest behind a "see more" row) and opens
 * the result that the user taps.
 */
class SearchDelegate(private val activity: FlipboardActivity) {
    private var query = ""
    private var searchStart = 0L
    private var categories: List<SearchResultCategory> = emptyList()
    private val adapter = SearchResultsAdapter(SeeMoreSearchFunction(this), SeeMoreNavigateFunction(this), SeeMoreSocialFunction(this),
        HandleOnItemClickedFunction(this), HandleOnSocialMoreItemClickedFunction(this), ReachEndOfListFunction(this))

    /** A search field and the list of its results. */
    fun build(initialQuery: String?): View {
        val searchField = EditText(activity).apply {
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setText(initialQuery)
            // Returning true consumes the editor action, e.g. the search key, after starting the
            // search.
            setOnEditorActionListener { view, _, _ -> search(view.text.toString()); true }
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@SearchDelegate.adapter
        }
        // A null initial query leaves the list empty until the user searches.
        initialQuery?.let { search(it) }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    fun search(text: String) {
        // Surrounding spaces are dropped, so a blank query clears the list without a request.
        query = text.trim()
        if (query.isEmpty()) {
            adapter.setItems(emptyList())
            return
        }
        searchStart = System.currentTimeMillis()
        // A single loading row stands in for the results until the response arrives.
        adapter.setItems(listOf(LoadingItem()))
        SearchAnalytics.stateRelay.accept(SearchAnalytics.SearchState.Loading())
        // A failed request is shown as an empty result, so the empty state and its analytics still
        // happen.
        FlipboardManager.instance.flapClient.searchSections(query)
            .observeOnMain()
            .subscribe({ found -> showResults(found) }, { showResults(emptyList()) })
    }

    private fun showResults(found: List<SearchResultCategory>) {
        categories = found
        // All results across categories are counted, for analytics and to choose between the empty
        // and results states.
        val results = found.flatMap { it.searchResultItems }
        SearchAnalytics.logReceive(query, query, results.size, "all", if (results.isEmpty()) 0 else 1, "search",
            System.currentTimeMillis() - searchStart, if (results.isEmpty()) 0 else 1, null)
        SearchAnalytics.stateRelay.accept(if (results.isEmpty()) SearchAnalytics.SearchState.Empty() else SearchAnalytics.SearchState.Results(results, query))
        val items = mutableListOf<ListItem>()
        found.forEachIndexed { index, category ->
            val title = category.categoryTitle ?: category.category
            // Only the first header gets false as its second argument.
            items += HeaderItem(title, index > 0)
            // With ROWS_PER_CATEGORY of 3, a category of 5 results yields 3 rows here and a
            // see-more row below.
            category.searchResultItems.take(ROWS_PER_CATEGORY).mapTo(items) { rowFor(category.category, it) }
            if (category.searchResultItems.size > ROWS_PER_CATEGORY) items += SeeMoreItem(category.category, title, category.category, false)
        }
        adapter.setItems(items)
    }

    private fun rowFor(category: String?, result: SearchResultItem): ListItem = when (category) {
        SearchResultItem.FEED_TYPE_TOPIC -> TopicTagItem(result)
        SearchResultItem.FEED_TYPE_MAGAZINE -> TopResultItem(result)
        else -> ResultItem(result)
    }

    /** The "see more" row at [position] gives way to the rest of the results of [category]. */
    internal fun seeMoreSearch(category: String, title: String, position: Int) {
        SearchAnalytics.logInteract(query, query, category)
        // Continuing that example, the 2 results after the first 3 become rows for the see-more
        // position. An unknown category does nothing beyond the analytics.
        val rest = categories.firstOrNull { it.category == category }?.searchResultItems?.drop(ROWS_PER_CATEGORY) ?: return
        adapter.replaceItemsAt(rest.map { rowFor(category, it) }, position)
    }

    /** Lists only the results of [category], all of them. */
    internal fun seeMoreNavigate(category: String) {
        adapter.setItems(categories.filter { it.category == category }.flatMap { found -> found.searchResultItems.map { rowFor(category, it) } })
    }

    /**
     * The service name is passed as both category and title.
     */
    internal fun seeMoreSocial(service: String, position: Int) = seeMoreSearch(service, service, position)

    internal fun handleOnSocialMoreItemClicked(service: String) = SearchAnalytics.logInteract(query, query, service)

    /** The search gives all its results at once: there is no further page to load. */
    internal fun reachEndOfList() = Unit

    internal fun handleOnItemClicked(position: Int, item: SearchResultItem) {
        // Results without a remote id cannot become sections, so the click is ignored and not
        // logged.
        val remoteId = item.remoteid?.toString() ?: return
        // The fifth argument is 1 for positions 0 and 1 and 0 beyond.
        SearchAnalytics.logNavigate(query, query, position, item, if (position <= 1) 1 else 0, "search", System.currentTimeMillis() - searchStart)
        val section = FlipboardManager.instance.user.createSection(remoteId, item.feedType, item.title, item.service, item.imageURL, false)
        LayoutNavigator.open(activity, section, "search")
    }

    companion object {
        const val ROWS_PER_CATEGORY = 3
    }
}
