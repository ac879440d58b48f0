package flipboard.gui.section

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.cover.SectionCover
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import quaravan.QuaraVanView

/**
 * The pages of a flipping section: one page for each [Group], showing its items one under the other. A tap on an
 * item goes to [onItemClick] with the item as the view's tag; with [showToolbar] each page has the section's
 * toolbar, whose title opens the section switcher, and the first page shows the subsections bar when there is one.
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
        val density = activity.resources.displayMetrics.density
        val page = LinearLayout(activity)
        page.orientation = LinearLayout.VERTICAL
        if (showToolbar) {
            val toolbar = Toolbar(activity)
            toolbar.title = (parentSection ?: section).getTitle()
            toolbar.setOnClickListener(onSectionSwitcherClick)
            toolbar.setOnMenuItemClickListener(onMenuItemClick)
            page.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        if (position == 0 && subsections != null && subsectionsBarState != null && onSubsectionSelected != null) {
            val bar = TopicSpaceSubsectionsBar(activity)
            bar.setSubsections(subsections, section.getRemoteId(), subsectionsBarState, onSubsectionSelected)
            page.addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        val padding = (16 * density).toInt()
        for (item in groups[position].items) {
            val itemView = TextView(activity)
            itemView.text = item.title
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            itemView.setPadding(padding, padding, padding, padding)
            itemView.tag = item
            itemView.setOnClickListener(onItemClick)
            page.addView(itemView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        return page
    }
}
