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
import ui.bindToView
import util.AppStateHelper
import util.ViewUtils

class ViewHistoryPresenter(
    activity: FlipboardActivity,
    section: Section,
    model: SimplePackageItem,
    navFrom: String
) : ScrollableSectionView(section, model, navFrom) {

    private val historyItems = ArrayList<ViewHistoryItem>()
    private val viewHistoryDatabase = ViewHistoryDatabase.instance
    private val searchHeader: SearchHeaderView
    private val emptyStateView: EmptyListStateView
    private val activePageWrapper: ActivePageRecyclerViewWrapper
    private val container: LinearLayout
    private val headerState: HeaderState = HeaderState()
    private val feedAdapterHelper: SectionActions
    private val dividerDecoration: DividerItemDecoration
    private val layoutManager: LinearLayoutManager
    private val sectionState: PageViewTracker
    private val adapter: ViewHistoryAdapter
    private val recyclerView: RecyclerView

    private var searchQuery: String = ""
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
            titleView.text = section.getDisplayTitle()
            setOnClickBack { activity.finish() }
            clearButton.setOnClickListener { onClearClicked(it) }
            setSearchTextChangedCallback(::handleSearch)
            setSearchModeToggled(::searchModeToggled)
        }


        emptyStateView = EmptyListStateView(activity)
        activePageWrapper = emptyStateView.activePageRecyclerViewWrapper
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
        sectionState = PageViewTracker(true)
        adapter = ViewHistoryAdapter(feedAdapterHelper, layoutManager, section)
        recyclerView = activePageWrapper.getRecyclerView().apply {
            setLayoutManager(this@ViewHistoryPresenter.layoutManager)
            setAdapter(this@ViewHistoryPresenter.adapter)
            addItemDecoration(dividerDecoration)
        }

        activePageWrapper.getSwipeRefreshLayout().setEnabled(false)

        activity.lifecycleScope.launch {
            pagingFlow.collectLatest {
                adapter.submitData(it)
            }
        }

        adapter.addLoadStateListener { loadState ->
            if (loadState.refresh is LoadState.Loading) {
                activePageWrapper.getSwipeRefreshLayout().setRefreshing(true)
            } else {
                activePageWrapper.getSwipeRefreshLayout().setRefreshing(false)
                emptyStateView.setEmptyVisible(adapter.snapshot().items.isEmpty())
            }
        }
    }

    private fun onClearClicked(view: View) {
        ViewHistoryHelper.confirmClearHistory(view.context, viewHistoryDatabase) {
            emptyStateView.setEmptyVisible(true)
        }
    }

    private fun handleSearch(query: String?) {
        val newQuery = query ?: ""
        if (newQuery != searchQuery) {
            searchQuery = newQuery
            searchQueryFlow.value = newQuery
        }
    }

    fun isSearchActive(): Boolean = searchHeader.isInSearchMode()

    private fun searchModeToggled(enabled: Boolean) {
        if (enabled) {
            getPageTracker().addFilter(UsageEvent.Filter.search_history)
        }
    }

    override fun trackVisibleItems() {
        val visibleItems = adapter.getVisibleItems()
        state().sectionStates[trackerKey()]?.updateVisibleItems(visibleItems.map { ((it.validItem.legacyItem)) }, trackerKey(), this.state().name)

        if (visibleItems.contains(headerState.headerItem)) {
            state().sectionStates[trackerKey()]?.setHeaderVisible(true)
        }
    }

    override fun getContentView(): LinearLayout = container

    override fun getFeedItems(): List<FeedItem> {
        val items = adapter.getVisibleItems()
        return items.map { ((it.validItem.legacyItem)) }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        activePageWrapper.setup()
        handleSearch(null)
        activePageWrapper.getSwipeRefreshLayout().setRefreshing(true)

        subscriptions().add(
            AppStateHelper.events
                .filter(::isForegroundEvent)
                .doOnNext { onAppStateEvent(this, it) }
                .bindToView(getRecyclerView())
                .subscribe()
        )
    }

    override fun getLayoutManager(): LinearLayoutManager = layoutManager

    override fun getRecyclerView(): RecyclerView = recyclerView

    override fun getPageTracker(): PageViewTracker = sectionState

    companion object {
        private fun isForegroundEvent(it: AppStateHelper.Event) = it is AppStateHelper.Event.Foreground

        // Resumes the active page tracker when the app comes back to the foreground
        private fun onAppStateEvent(presenter: ViewHistoryPresenter, it: AppStateHelper.Event) {
            with(presenter) {
                if (this.state().sectionStates[trackerKey()]?.isActive() == true) {
                    this.state().sectionStates[trackerKey()]?.onForeground(trackerKey(), usageSource())
                }
            }
        }
    }
}
