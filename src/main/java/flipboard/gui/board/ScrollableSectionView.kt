package flipboard.gui.board

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.SectionState
import flipboard.gui.section.PageViewTracker
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * A section's feed shown as a vertically scrolling list.
 */
abstract class ScrollableSectionView(
    val section: Section,
    state: SectionState,
    navFrom: String,
) : SectionBoardView {

    /** The state the section views of one screen share, kept by the screen's view model. */
    class Model(private val state: SectionState, val navFrom: String) {
        /** The id of the item each section was scrolled to. */
        @Suppress("UNCHECKED_CAST")
        val savedItemIds: MutableMap<Section, String?>
            get() = state.sectionStrings as MutableMap<Section, String?>

        val pageTrackers: Map<Section, PageViewTracker>
            get() = state.sectionStates

        var preselectedItemOpened: Boolean
            get() = state.preselectedItemOpened
            set(value) {
                state.preselectedItemOpened = value
            }
    }

    val model = Model(state, navFrom)

    /** Subscriptions that live as long as the view. */
    val subscriptions = CompositeDisposable()

    /** True while the view is shown to the user. */
    var isActive = false
        private set

    abstract val layoutManager: LinearLayoutManager
    abstract val headerView: PageViewTracker
    abstract val rootView: View
    abstract val recyclerView: RecyclerView

    abstract fun refreshHeader()

    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getParcelable<android.os.Parcelable>(KEY_LAYOUT_STATE)?.let {
            layoutManager.onRestoreInstanceState(it)
        }
    }

    override fun onDestroy() {
        subscriptions.clear()
    }

    open fun reloadItems() {
        recyclerView.adapter?.notifyDataSetChanged()
    }

    open fun onVisibilityChanged(visible: Boolean, userInitiated: Boolean) {
        isActive = visible
        if (visible) {
            refreshHeader()
        }
    }

    fun addScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.addOnScrollListener(listener)

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) = recyclerView.removeOnScrollListener(listener)

    override fun isNglEnabled(): Boolean = true

    override fun getCurrentSection(): Section? = section

    override fun setPage(k: Int) = recyclerView.scrollToPosition(k)

    /** The position of the first row shown. */
    val pageIndex: Int get() = layoutManager.findFirstVisibleItemPosition()

    override fun setPagesEnabled(b: Boolean) {
        recyclerView.isEnabled = b
    }

    override fun isEmpty(): Boolean = (recyclerView.adapter?.itemCount ?: 0) == 0

    override fun getSavedState(): Bundle? = Bundle().apply {
        putParcelable(KEY_LAYOUT_STATE, layoutManager.onSaveInstanceState())
    }

    /** The list updates while [refreshing] (the page is the current one), from the top if [scrollToTop]. */
    override fun setFeedRefreshing(refreshing: Boolean, scrollToTop: Boolean) {
        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
        }
        onVisibilityChanged(refreshing, false)
    }

    override fun refresh() = reloadItems()

    private val sectionState = state

    /** The state this view shares with the other section views of its screen. */
    fun state(): SectionState = sectionState

    /** The section whose page tracker this view reports to. */
    fun trackerKey(): Section = section

    /** Where the user came from, for usage tracking. */
    fun usageSource(): String = model.navFrom

    fun subscriptions(): CompositeDisposable = subscriptions

    /** Tells the page tracker which items are on screen. */
    open fun trackVisibleItems() {}

    fun setActive(active: Boolean, userInitiated: Boolean) = onVisibilityChanged(active, userInitiated)

    private companion object {
        const val KEY_LAYOUT_STATE = "layout_state"
    }
}
