package toc

import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringRes
import events.EditionChangedEvent
import flipboard.activities.BaseActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.SectionRequests
import flipboard.service.Section
import flipboard.service.SectionRemovedEvent
import flipboard.service.User
import sections.SectionList
import tile.ActionHandler
import tile.AlwaysTrue
import util.observeOnMain
import util.subscribeOnIo
import util.bindTo

/**
 * The table of contents of the tablet home: the grid of the tiles of the user's sections, which a bar above it
 * filters by kind and sorts by title; a long press on a tile unfollows its section. The other pages
 * (explore, notifications, profile) are those of the home screen.
 *
 * Another screen can show it with a toolbar whose [navigationIcon] calls [onClose] ([showToolbar]), without the bar of
 * kinds ([showSearchBar]) or the sort button ([showEditButton]), over the whole screen ([fullScreen]), and with only the
 * user's sections that pass [sectionFilter].
 */
class TocPresenter(
    private val activity: BaseActivity,
    private val model: SectionList.TocView,
    showToolbar: Boolean = false,
    onClose: () -> Unit = {},
    navigationIcon: Drawable? = null,
    showSearchBar: Boolean = true,
    showEditButton: Boolean = true,
    fullScreen: Boolean = false,
    private val sectionFilter: (Section) -> Boolean = AlwaysTrue,
) {
    private val layoutManager = GridLayoutManager(activity, SPAN_COUNT)
    val tiles = ActionHandler(activity, null)
    private var sections: List<Section> = emptyList()

    private val grid = RecyclerView(activity).apply {
        layoutManager = this@TocPresenter.layoutManager
        adapter = tiles.adapter
    }

    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        if (showToolbar) addView(Toolbar(activity).apply {
            setNavigationIcon(navigationIcon)
            setNavigationOnClickListener { onClose() }
        })
        if (showSearchBar || showEditButton) addView(LinearLayout(activity).apply {
            if (showSearchBar) SectionList.FilterType.values().forEach { type -> addView(barButton(type.label) { setFilter(type) }) }
            if (showEditButton) addView(barButton(StringRes.toc_sort_title) {
                model.sourceType = if (model.sourceType == SectionList.SourceType.TITLE) SectionList.SourceType.USER_DEFINED else SectionList.SourceType.TITLE
                tiles.setSortedByTitle(model.sourceType == SectionList.SourceType.TITLE)
            })
        })
        addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    init {
        if (fullScreen) activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setFilter(model.filterType)
        tiles.setSortedByTitle(model.sourceType == SectionList.SourceType.TITLE)
        SectionRequests.fetchHomeSections()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { result ->
                sections = result.sections.filter(sectionFilter)
                model.loaded = true
                tiles.setSections(sections)
            }
            .subscribe(EditionChangedEvent())
        // an unfollowed section leaves the grid
        User.eventBus.events().filter { it is SectionRemovedEvent }.map { it as SectionRemovedEvent }
            .observeOnMain()
            .bindTo(activity)
            .doOnNext { event ->
                sections = sections.filter { it.remoteId != event.section?.remoteId }
                tiles.setSections(sections)
            }
            .subscribe(EditionChangedEvent())
    }

    private fun barButton(textRes: Int, onClick: () -> Unit) = TextView(activity).apply {
        setText(textRes)
        setPadding(24, 16, 24, 16)
        setOnClickListener { onClick() }
    }

    private fun setFilter(type: SectionList.FilterType) {
        model.filterType = type
        tiles.filterByKind(type.kind)
    }

    fun openTilesPage() {
        grid.scrollToPosition(0)
    }

    /** Shows the grid from the tile of the section [sectionId] (from the first when null); a tile opens its section from [navFrom]. */
    fun show(sectionId: String?, navFrom: String) {
        tiles.navFrom = navFrom
        grid.scrollToPosition(maxOf(0, tiles.adapter.sections.indexOfFirst { it.remoteId == sectionId }))
    }

    fun openExplore(contentGuideGroupId: String?) =
        openHomePage(HomeCarouselActivity.Action.ContentGuideTarget(contentGuideGroupId))

    fun openNotifications() = openHomePage(HomeCarouselActivity.Action.ThirdPageTarget())

    fun openProfile() = openHomePage(HomeCarouselActivity.Action.FourthPageTarget())

    private fun openHomePage(action: HomeCarouselActivity.Action) {
        activity.startActivity(HomeCarouselActivity.createIntentWithAction(activity, "tablet_toc", action))
    }

    fun saveState(): Parcelable? = layoutManager.onSaveInstanceState()

    fun restoreState(state: Parcelable) {
        layoutManager.onRestoreInstanceState(state)
    }

    companion object {
        /** The number of tiles in a row of the grid. */
        private const val SPAN_COUNT = 4
    }
}
