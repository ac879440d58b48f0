/*
 * Presents the view-history screen as a search header above an empty-state view whose RecyclerView
 * shows paged history entries. Search text goes through handleSearch into searchQueryFlow, and
 * flatMapLatest builds a fresh Pager for each query. The activity's lifecycleScope collects those
 * pages into the adapter. A load-state listener drives the refresh spinner and the empty view.
 * Page tracking reads the adapter's visible items and resumes the active tracker on app-foreground
 * events.
 */
package app.viewhistory

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.cachedIn
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.EmptyListStateView
import flipboard.gui.board.ScrollableSectionView
import flipboard.gui.section.PageViewTracker
import flipboard.history.ViewHistoryDatabase
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import app.resources.BoolResources
import app.resources.DrawableResourceIds
import app.ui.SectionActions
import util.bindToView
import util.AppStateHelper
import util.ViewUtils

class ViewHistoryPresenter(
    activity: FlipboardActivity,
    section: Section,
    model: SectionCarouselActivity,
    navFrom: String
) : ScrollableSectionView(section, model, navFrom) {

    private val historyItems = ArrayList<ViewHistoryItem>()
    private val viewHistoryDatabase = ViewHistoryDatabase.getInstance()
    private val searchHeader: SearchHeaderView
    private val emptyStateView: EmptyListStateView
    private val activePageWrapper: ActivePageRecyclerViewWrapper
    private val container: LinearLayout
    private val headerState: HeaderState = HeaderState()
    private val feedAdapterHelper: SectionActions
    private val dividerDecoration: DividerItemDecoration
    override val layoutManager: LinearLayoutManager
    private val sectionState: PageViewTracker
    private val adapter: ViewHistoryAdapter
    override val recyclerView: RecyclerView

    /**
     * Last query pushed to the flow, used to drop repeated values; it starts as "" while the flow
     * starts as null.
     */
    private var searchQuery: String = ""
    /**
     * Because the initial value is null, collection immediately builds a first Pager with a null
     * search string.
     */
    private val searchQueryFlow = MutableStateFlow<String?>(null)

    // A new paging source is created for every change of the search query
    private val pagingFlow = searchQueryFlow.flatMapLatest { searchString ->
        Pager(
            config = PagingConfig(pageSize = 10),
            pagingSourceFactory = { ViewHistoryPagingSource(viewHistoryDatabase.getHistoryDao(), searchString) }
        ).flow
    }.cachedIn(model.viewModelScope)

    init {
        searchHeader = SearchHeaderView(activity).apply {
            titleView.text = section.displayTitle
            setOnClickBack { activity.finish() }
            clearButton.setOnClickListener { onClearClicked(it) }
            setSearchTextChangedCallback(::handleSearch)
            setSearchModeToggled(::searchModeToggled)
        }


        emptyStateView = EmptyListStateView(activity)
        // The RecyclerView and SwipeRefreshLayout used below both come from this wrapper inside
        // the empty-state view.
        activePageWrapper = emptyStateView.getActivePageRecyclerViewWrapper()
        container = LinearLayout(activity).apply {
            setBackgroundColor(ViewUtils.getColor(activity, BoolResources.backgroundColor))
            orientation = LinearLayout.VERTICAL
            addView(searchHeader, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(emptyStateView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }

        feedAdapterHelper = SectionActions(
            activity,
            null,
            section,
            null,
            model,
            null,
            container,
            null,
            "layout",
            null
        )
        dividerDecoration = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        dividerDecoration.setDrawable(ViewUtils.getDrawable(activity, DrawableResourceIds.listDivider))
        layoutManager = LinearLayoutManager(activity)
        sectionState = PageViewTracker(true, false, null, section, null)
        adapter = ViewHistoryAdapter(feedAdapterHelper, layoutManager, section)
        recyclerView = activePageWrapper.recyclerView.apply {
            setLayoutManager(this@ViewHistoryPresenter.layoutManager)
            setAdapter(this@ViewHistoryPresenter.adapter)
            addItemDecoration(dividerDecoration)
        }

        // Pull-to-refresh is off; the spinner is still set in code by the load-state listener and
        // onCreate.
        activePageWrapper.swipeRefreshLayout.setEnabled(false)

        activity.lifecycleScope.launch {
            // collectLatest cancels a pending submitData when a new query's PagingData arrives, so
            // results from an older query are not kept.
            pagingFlow.collectLatest {
                adapter.submitData(it)
            }
        }

        // Any refresh state other than Loading, including an error, ends the spinner and re-checks
        // emptiness. For example, a query matching nothing yields an empty snapshot and shows the
        // empty view.
        adapter.addLoadStateListener { loadState ->
            if (loadState.refresh is LoadState.Loading) {
                activePageWrapper.swipeRefreshLayout.setRefreshing(true)
            } else {
                activePageWrapper.swipeRefreshLayout.setRefreshing(false)
                emptyStateView.setEmptyVisible(adapter.snapshot().items.isEmpty())
            }
        }
    }

    private fun onClearClicked(view: View) {
        // The callback only shows the empty view; the adapter's pages are not reloaded here.
        ViewHistoryHelper.confirmClearHistory(view.context, viewHistoryDatabase) {
            emptyStateView.setEmptyVisible(true)
        }
    }

    private fun handleSearch(query: String?) {
        // Null is treated as "", so handleSearch(null) while searchQuery is still "" pushes
        // nothing.
        val newQuery = query ?: ""
        if (newQuery != searchQuery) {
            searchQuery = newQuery
            searchQueryFlow.value = newQuery
        }
    }

    fun isSearchActive(): Boolean = searchHeader.isInSearchMode()

    private fun searchModeToggled(enabled: Boolean) {
        // Only entering search mode adds the usage filter; leaving it changes nothing.
        if (enabled) {
            headerView.addFilter(UsageEvent.Filter.search_history)
        }
    }

    override fun trackVisibleItems() {
        // Entries can be null for pages not yet loaded, so they are filtered out before mapping to
        // FeedItems.
        val visibleItems = adapter.visibleItems()
        state().sectionStates[trackerKey()]?.updateVisibleItems(visibleItems.filterNotNull().map { ((it.validItem.legacyItem)) }, trackerKey(), this.state().name)

        // The header is marked visible only when headerState's item is among the visible entries;
        // it is never set back to false here.
        if (visibleItems.contains(headerState.headerItem)) {
            state().sectionStates[trackerKey()]?.setHeaderVisible(true)
        }
    }

    override val rootView: LinearLayout get() = container

    override fun getFeedItems(): List<FeedItem> {
        val items = adapter.visibleItems()
        return items.filterNotNull().map { ((it.validItem.legacyItem)) }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The wrapper is initialized before the spinner is turned on and before the subscription
        // that uses recyclerView is made.
        activePageWrapper.initialize()
        handleSearch(null)
        activePageWrapper.swipeRefreshLayout.setRefreshing(true)

        // The subscription is bound to recyclerView, so its lifetime follows that view.
        subscriptions().add(
            AppStateHelper.events
                .filter(::isForegroundEvent)
                .doOnNext { onAppStateEvent(this, it) }
                .bindToView(recyclerView)
                .subscribe()
        )
    }

    override val headerView: PageViewTracker get() = sectionState

    /**
     * Left empty on purpose, since the search header is built once in init.
     */
    override fun refreshHeader() {}

    companion object {
        private fun isForegroundEvent(it: AppStateHelper.AppStateEvent) = it is AppStateHelper.AppStateEvent.Foreground

        // Resumes the active page tracker when the app comes back to the foreground
        private fun onAppStateEvent(presenter: ViewHistoryPresenter, it: AppStateHelper.AppStateEvent) {
            with(presenter) {
                // Foreground is forwarded only when a tracker exists for this key and reports
                // itself active.
                if (this.state().sectionStates[trackerKey()]?.isActive() == true) {
                    this.state().sectionStates[trackerKey()]?.onForeground(trackerKey(), usageSource())
                }
            }
        }
    }
}
