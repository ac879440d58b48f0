package app.cynono

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cynono.SectionFeedAdapter.FeedViewTypes.ViewType
import app.resources.R
import app.ui.ImageManager
import app.ui.SectionActions
import flipboard.gui.FLMediaView
import flipboard.service.Section
import util.ViewUtils

/** Image items are shown as post cards: the full page image as a full page post, the others as medium ones. */
object ImageItemViewHolder {
    fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): PackageItemHolder =
        GenericItemViewHolder.Factory.create(section,
            if (viewType == ViewType.ITEM_IMAGE_FULL_PAGE) ViewType.ITEM_POST_FULL_PAGE else ViewType.ITEM_POST_MEDIUM, parent, actionHandler)
}

/** Video items are shown as post cards of their size. */
object VideoItemViewHolder {
    fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): PackageItemHolder =
        GenericItemViewHolder.Factory.create(section,
            if (viewType == ViewType.ITEM_VIDEO_SMALL) ViewType.ITEM_POST_SMALL else ViewType.ITEM_POST_MEDIUM, parent, actionHandler)
}

/** Section link items are shown as small post cards: the title, image and author of the linked feed. */
fun SectionItemViewHolder(section: Section, parent: ViewGroup, actionHandler: SectionActions): PackageItemHolder =
    GenericItemViewHolder.Factory.create(section, ViewType.ITEM_POST_SMALL, parent, actionHandler)

private fun textRow(parent: ViewGroup): TextView = TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val padding = resources.getDimensionPixelSize(R.dimen.package_item_spacing)
    setPadding(padding, padding, padding, padding)
}

/** The introduction line of a feed: the item's text, opening the item when tapped. */
class ItemIntroViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageItemHolder(textRow(parent)) {
    private lateinit var intro: GenericItem

    init {
        itemView.setOnClickListener { actionHandler.openItemInSection(intro.item, itemView, "layout") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        intro = packageItem as GenericItem
        (itemView as TextView).text = intro.text
    }
}

/** An item the user hid (e.g. muted): a line in its place that offers the item's options again. */
class HiddenItemViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageItemHolder(textRow(parent)) {
    private lateinit var hidden: UpdatedItem

    init {
        (itemView as TextView).setText(R.string.item_hidden)
        itemView.setOnClickListener { actionHandler.showItemMenu(hidden.groupedItem.item.legacyItem, itemView, itemView, true, true, true) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        hidden = packageItem as UpdatedItem
    }
}

/** The actions at the end of a feed: refresh for editions, the section menu (share...) otherwise. */
class FeedActionsViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : PackageItemHolder(textRow(parent)) {
    private lateinit var actions: FeedActionsItem

    init {
        itemView.setOnClickListener { view ->
            if (actions.isEditionFeed) actionHandler.refreshSection() else actionHandler.showSectionMenu(view, "feed_actions")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        actions = packageItem as FeedActionsItem
        (itemView as TextView).setText(if (actions.isEditionFeed) R.string.refresh else R.string.more)
    }
}

/** The line between two rows of a list. */
class DividerViewHolder(parent: ViewGroup) : PackageItemHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_divider_size))
    setBackgroundColor(ViewUtils.getColor(parent.context, R.attr.separatorColor))
}) {
    override fun bind(packageItem: PackageItem, section: Section) {}
}

/**
 * The cover of a feed in the home carousel: the feed's title over its first items, each shown as a
 * tile (layout franchise_tile) that opens the item.
 */
class HomeCarouselCoverViewHolder(
    parent: ViewGroup,
    private val parentSection: Section?,
    private val section: Section,
    private val actionHandler: SectionActions
) : PackageItemHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    private val titleView = textRow(parent)

    override fun bind(packageItem: PackageItem, section: Section) {
        val group = packageItem as ItemGroup
        val container = itemView as LinearLayout
        container.removeAllViews()
        ViewUtils.setTextOrGone(titleView, (parentSection ?: this.section).title)
        container.addView(titleView)
        for (item in group.items) {
            val summary = ItemSummary(item)
            val tile = LayoutInflater.from(container.context).inflate(R.layout.franchise_tile, container, false)
            tile.findViewById<TextView>(R.id.franchise_tile_title).text = summary.title
            ImageManager.create(container.context).load(summary.image).into(tile.findViewById<FLMediaView>(R.id.franchise_tile_image))
            tile.setOnClickListener { actionHandler.openItemInSection(item, it, "layout") }
            container.addView(tile)
        }
    }
}
