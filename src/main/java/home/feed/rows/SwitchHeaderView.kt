/*
 * Fetches the content guide and renders its tv group as a vertical list of grid rows. bind starts
 * the fetch, showRows rebuilds the shared rows list from the group, and RowsAdapter maps each row
 * to a holder by its view type. Holders report taps to eventHandler, which routes them with
 * navFrom. onPageShown refetches each time the page appears, and onPageHidden cancels a fetch that
 * is still pending.
 */
package home.feed.rows

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CarouselPage
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.service.ContentGuideStore
import flipboard.util.IntentFactory
import io.reactivex.rxjava3.disposables.Disposable
import util.observeOnMain

/**
 * Flipboard TV: the content guide's "tv" group as rows, the sections with a brick three to a row, the others
 * (the publishers) four to a row. Shown on its own by [flipboard.activities.FlipboardTvActivity] ([standalone])
 * and as the "tv" page of explore.
 */
class SwitchHeaderView(private val activity: FlipboardActivity, private val standalone: Boolean) : CarouselPage {
    /**
     * Filled by showRows and emptied when a fetch fails. RowsAdapter reads it by position, so each
     * change here is followed by notifyDataSetChanged.
     */
    private val rows = ArrayList<RowItemBase>()
    private val adapter = RowsAdapter()
    /**
     * The fetch in flight, if any. It is disposed before each new fetch and when the page is
     * hidden, so a late result can't replace newer rows.
     */
    private var load: Disposable? = null
    private val navFrom get() = if (standalone) "flipboard_tv_home" else "explore"

    /**
     * Declared after adapter, so adapter already holds its RowsAdapter when this initializer runs.
     * The qualified name is needed because inside apply a bare adapter means the RecyclerView's
     * own property.
     */
    override val view: View = RecyclerView(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutManager = LinearLayoutManager(activity)
        adapter = this@SwitchHeaderView.adapter
    }

    private val eventHandler = object : EventHandler {
        override fun onSectionLinkClicked(sectionLink: ValidSectionLink) =
            SectionLinkRouter.create(sectionLink).navigate(activity, navFrom)

        override fun onVideoClicked(videoItem: VideoItem<FeedItem>, sectionId: String, view: View) =
            IntentFactory.openFeedItem(activity, videoItem.legacyItem, navFrom)
    }

    override fun bind(sectionId: String?, navFrom: String?) {
        load?.dispose()
        // observeOnMain makes both callbacks touch rows and the adapter on the main thread. A
        // guide with no tv group leaves the rows as they were, and a failed fetch empties the
        // list.
        load = ContentGuideStore.fetchContentGuide().observeOnMain().subscribe({ result ->
            result.value?.sections?.firstOrNull { it.isGroup("tv") }?.let { showRows(it) }
        }, { rows.clear(); adapter.notifyDataSetChanged() })
    }

    fun onPageShown(sectionId: String?, navFrom: String?) = bind(sectionId, navFrom)

    fun onPageHidden() {
        load?.dispose()
        load = null
    }

    private fun showRows(folder: ConfigFolder) {
        // Sections without a remoteid are dropped, since link builds the section id from it. For
        // example, 7 sections with a brick and 9 without give rows of 3, 3 and 1, then rows of 4,
        // 4 and 1, with the brick rows first.
        val (bricks, publishers) = folder.sections.orEmpty().filter { it.remoteid != null }.partition { it.brick != null }
        rows.clear()
        bricks.map { link(it, it.brick?.imageURL) }.chunked(3).mapTo(rows) { SectionGridRowItem(it) }
        publishers.map { link(it, it.imageURL) }.chunked(4).mapTo(rows) { PublisherGridRowItem(it) }
        adapter.notifyDataSetChanged()
    }

    private fun link(section: ConfigSection, imageUrl: String?) = ValidSectionLink(
        section.remoteid.toString(), section.title, section.feedType, section.service,
        imageUrl?.let { ValidImage(imageUrl, imageUrl, imageUrl, null) }, section.description
    )

    private inner class RowsAdapter : RecyclerView.Adapter<ViewHolderBase>() {
        override fun getItemCount() = rows.size

        // A row without a viewType shows as SECTION_ROW. The ordinal goes to RecyclerView, and
        // onCreateViewHolder turns it back through values(), so both rely on the same enum order.
        override fun getItemViewType(position: Int) = (rows[position].viewType ?: ViewType.SECTION_ROW).ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase =
            when (val type = ViewType.values()[viewType]) {
                ViewType.SECTION_ROW -> SectionRowHolder(parent, eventHandler)
                ViewType.SECTION_GRID_ROW -> SectionGridRowHolder(parent, eventHandler)
                ViewType.PUBLISHER_GRID_ROW -> PublisherGridRowHolder(parent, eventHandler)
                ViewType.ITEM_CAROUSEL_LARGE, ViewType.ITEM_CAROUSEL_SMALL -> VideoCarouselHolder(parent, eventHandler, type)
            }

        override fun onBindViewHolder(holder: ViewHolderBase, position: Int) = holder.bind(rows[position])
    }
}
