package toc

import util.ViewUtils
import android.os.Parcelable
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.EditionChangedEvent
import flipboard.activities.BaseActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.LayoutNavigator
import flipboard.io.SectionRequests
import flipboard.service.Section
import sections.SectionList
import util.observeOnMain
import util.subscribeOnIo

/**
 * The table of contents of the tablet home: the list of the user's sections; the other pages
 * (explore, notifications, profile) are those of the home screen.
 */
class TocPresenter(private val activity: BaseActivity, private val model: SectionList.TocView) {
    private val layoutManager = LinearLayoutManager(activity)
    private val adapter = SectionsAdapter()
    private var sections: List<Section> = emptyList()

    val view: RecyclerView = RecyclerView(activity).apply {
        layoutManager = this@TocPresenter.layoutManager
        adapter = this@TocPresenter.adapter
    }

    init {
        SectionRequests.fetchHomeSections()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { result ->
                sections = result.sections
                model.loaded = true
                adapter.notifyDataSetChanged()
            }
            .subscribe(EditionChangedEvent())
    }

    fun openTilesPage() {
        view.scrollToPosition(0)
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

    private inner class SectionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ViewUtils.createTextRowHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val section = sections[position]
            (holder.itemView as TextView).text = section.displayTitle
            holder.itemView.setOnClickListener { LayoutNavigator.open(activity, section, "toc") }
        }
    }
}
