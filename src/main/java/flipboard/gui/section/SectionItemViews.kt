package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.item.FeedItemView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.AdItemHost
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import quaravan.QuaraVanView

/**
 * The pages of a flipping section: one [SectionPage] for each [Group], showing its items ([FeedItemView]s) in the
 * areas of the group's template. A tap on an item goes to [onItemClick] with the item as the view's tag; with
 * [showToolbar] each page has the section's header and toolbar, whose title opens the section switcher.
 */
class SectionItemViews(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: QuaraVanView.SavedState?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val onItemClick: View.OnClickListener,
    private val onMenuItemClick: Toolbar.OnMenuItemClickListener,
    private val onScrollToTop: () -> Unit,
    private val onSectionSwitcherClick: View.OnClickListener,
    private val onInnerFlip: () -> Unit,
    private val navFrom: String,
    private val showToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val pageViewTracker: PageViewTracker,
    private val inHomeCarousel: Boolean,
    private val onGroupUpdated: (Group) -> Unit
) : BaseAdapter() {

    private var groups: List<Group> = emptyList()

    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    fun getGroups(): List<Group> = groups

    override fun getCount(): Int = groups.size

    override fun getItem(position: Int): Group = groups[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // a magazine's cover item (SectionPaginator gives it a page of its own) is shown as its cover
        val coverItem = groups[position].items.singleOrNull()?.takeIf { it.isSectionCover }
        if (coverItem != null) {
            val cover = activity.layoutInflater.inflate(LayoutRes.section_cover, parent, false) as SectionCover
            cover.bindSection(parentSection, section, coverItem)
            cover.tag = coverItem
            return cover
        }
        val group = groups[position]
        group.hideHeader = !showToolbar
        val page = SectionPage(activity, group, section, parentSection, pageViewTracker, navFrom)
        for (item in group.items) {
            val itemView = FeedItemView(activity)
            itemView.setOnClickListener(onItemClick)
            page.addItemViewHolder(itemView)
        }
        page.updateItemViews()
        page.bindHeader(onSectionSwitcherClick, onMenuItemClick, View.OnClickListener { activity.handleNavigateUp() }, false,
            followButtonEnabled, null, subsections, subsectionsBarState, onSubsectionSelected)
        return page
    }

    /** How the views of a storyboard's items are made. */
    class ItemViewFlags

    companion object {
        /** A view that shows [item] on a page of [section]. */
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup, section: Section, parentSection: Section?, item: FeedItem, fullBleed: Boolean,
                   flags: ItemViewFlags, inCarousel: Boolean, fromBriefing: Boolean, onClick: View.OnClickListener,
                   isStoryboardPage: Boolean, usageTracker: PageViewTracker?): AdItemHost =
            FeedItemView(inflater.context).also { it.setOnClickListener(onClick) }
    }
}
