/*
 * Turns franchise groups and recommendation cards of a section feed into rows of tiles.
 * TilesViewHolder builds a vertical layout once, with a title above a sideways-scrolling strip.
 * Its subclasses only choose the title, the section link items and what a tap does, and bindTiles
 * clears and re-inflates the tiles on every bind. The carousel, single and recommended magazine
 * rows open the tapped link as a subsection under their own nav tag, while the topics card opens
 * it through the launcher. SeeMoreViewHolder is a plain text row that opens the group's link.
 */
package app.cynono

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.FlipboardLauncher
import app.ui.ImageManager
import app.ui.SectionActions
import flipboard.gui.FLMediaView
import flipboard.gui.section.PageViewTracker
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import util.ViewUtils
import util.activityFromView

/**
 * A row of tiles (layout franchise_tile: an image and a title) under a title, scrolling sideways when
 * the tiles don't fit. A tapped tile passes its section link to [onTileClick].
 */
abstract class TilesViewHolder(context: Context, private val onTileClick: (View, ValidSectionLink) -> Unit) :
    PackageItemHolder(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {
    private val titleView = TextView(context)
    private val tiles = LinearLayout(context)

    init {
        val padding = context.resources.getDimensionPixelSize(R.dimen.package_item_spacing)
        itemView.setPadding(padding, padding, padding, padding)
        // The cast holds because the constructor passes a vertical LinearLayout as itemView.
        val content = itemView as LinearLayout
        content.addView(titleView)
        // The strip sits inside a HorizontalScrollView so that a row wider than the screen scrolls
        // instead of being squeezed; the scroll bar is hidden.
        content.addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(tiles)
        })
    }

    protected fun bindTiles(title: CharSequence?, items: List<SectionLinkItem<FeedItem>>) {
        ViewUtils.setTextOrGone(titleView, title)
        // A recycled holder still has the previous item's tiles, so they are removed first;
        // without this, rows would keep accumulating tiles.
        tiles.removeAllViews()
        for (item in items) {
            // Inflated against the strip, without attaching, so it gets the strip's layout params;
            // addView below attaches it.
            val tile = LayoutInflater.from(itemView.context).inflate(R.layout.franchise_tile, tiles, false)
            tile.findViewById<TextView>(R.id.franchise_tile_title).text = ItemSummary(item).title
            val image = tile.findViewById<FLMediaView>(R.id.franchise_tile_image)
            // Tiles are freshly inflated on every bind, so a hidden image never needs to be reset
            // to visible for the next item.
            if (item.image == null) {
                image.visibility = View.GONE
            } else {
                ImageManager.create(itemView.context).load(item.image).into(image)
            }
            // Each listener captures its own item, so a tap passes that tile's section link.
            tile.setOnClickListener { onTileClick(it, item.sectionLink) }
            tiles.addView(tile)
        }
    }
}

/** A group of section links shown as a carousel of tiles. */
class FranchiseCarouselViewHolder(parent: ViewGroup, actionHandler: SectionActions) :
    TilesViewHolder(parent.context, { _, link -> actionHandler.openSubsection(link, "franchise_carousel") }) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val carousel = packageItem as FranchiseCarouselItem
        bindTiles(carousel.franchise.title, carousel.sectionLinkItems)
    }
}

/** A group with a single section link, shown as one tile under the group's title. */
class FranchiseSingleViewHolder(parent: ViewGroup, actionHandler: SectionActions) :
    TilesViewHolder(parent.context, { _, link -> actionHandler.openSubsection(link, "franchise_single") }) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val single = packageItem as FranchiseSingleItem
        // Wrapped in a one-element list so the single link reuses the carousel's tile building.
        bindTiles(single.franchise.title, listOf(single.sectionLinkItem))
    }
}

/** A card of recommended magazines; the magazines shown are counted as seen by the feed's tracker. */
class RecommendedMagazinesViewHolder private constructor(
    parent: ViewGroup,
    private val usageTracker: PageViewTracker,
    actionHandler: SectionActions
) : TilesViewHolder(parent.context, { _, link -> actionHandler.openSubsection(link, "recommended_magazines") }) {
    override fun bind(packageItem: PackageItem, section: Section) {
        val card = packageItem as RecommendedItemsCard
        // Only items that are section links become tiles; any other item type in the card is left
        // out of the row.
        bindTiles(card.franchise.title, card.items.filterIsInstance<SectionLinkItem<FeedItem>>())
        // Visibility is reported for every item of the card, including those left out of the tiles
        // above.
        usageTracker.updateVisibleItems(card.items.map { it.legacyItem }, section, "recommended_magazines")
    }

    companion object {
        fun create(parent: ViewGroup, usageTracker: PageViewTracker, actionHandler: SectionActions) =
            RecommendedMagazinesViewHolder(parent, usageTracker, actionHandler)
    }
}

/** A card of recommended topics filling a page of the feed ([height] high). */
class RecommendedTopicsViewHolder(context: Context, parent: ViewGroup, height: Int) :
    TilesViewHolder(context, { view, link -> FlipboardLauncher.openSection(view.activityFromView(), link, false, null, "recommended_topics") }) {
    init {
        // Replaces the wrap-content params set by the base constructor, so the card is exactly the
        // given page height.
        itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val card = packageItem as RecommendedItemsCard
        bindTiles(card.franchise.title, card.items.filterIsInstance<SectionLinkItem<FeedItem>>())
    }
}

/** The link below a group that opens the group's whole feed. */
class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) :
    PackageItemHolder(TextView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.package_item_spacing)
        setPadding(padding, padding, padding, padding)
        setText(R.string.see_more)
    }) {
    // Assigned in bind; the click listener reads it when tapped, so the row must be bound before
    // it can be tapped.
    private lateinit var seeMore: SeeMorePackageItem

    init {
        // A group without a section link makes the tap do nothing.
        itemView.setOnClickListener { seeMore.franchiseItem.sectionLink?.let { actionHandler.openSubsection(it, "see_more") } }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        seeMore = packageItem as SeeMorePackageItem
    }
}
