/*
 * Shows up to three section tiles, each with an image and a title, and reports a tile tap to the
 * EventHandler as that tile's section link. Each tile's image and title views are found by their
 * own ids on the row view. bind stores the item's list and fills tile i from link i. The listeners
 * set in init read that list when tapped, so they follow the latest bind.
 */
package home.feed.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.ValidSectionLink
import app.resources.IdRes
import app.resources.LayoutRes
import app.ui.ImageManager

internal class SectionGridRowHolder(parent: ViewGroup, eventHandler: EventHandler) :
        ViewHolderBase(LayoutInflater.from(parent.context).inflate(LayoutRes.sectionGridRowLayout, parent, false)) {

    private lateinit var sectionLinks: List<ValidSectionLink>
    private val tileViews: List<View> = listOf(
            itemView.findViewById(IdRes.sectionGridRowTile1),
            itemView.findViewById(IdRes.sectionGridRowTile2),
            itemView.findViewById(IdRes.sectionGridRowTile3)
    )

    private val tileImageViews: List<FLMediaView> = listOf(
            itemView.findViewById(IdRes.sectionGridRowImage1),
            itemView.findViewById(IdRes.sectionGridRowImage2),
            itemView.findViewById(IdRes.sectionGridRowImage3)
    )
    private val tileTitleViews: List<TextView> = listOf(
            itemView.findViewById(IdRes.sectionGridRowTitle1),
            itemView.findViewById(IdRes.sectionGridRowTitle2),
            itemView.findViewById(IdRes.sectionGridRowTitle3)
    )

    init {
        tileViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                onTileClicked(this, index, eventHandler, it)
            }
        }
    }

    private fun onTileClicked(holder: SectionGridRowHolder, index: Int, eventHandler: EventHandler, view: View) {
        // getOrNull turns a tap on a tile with no link into a no-op.
        holder.sectionLinks.getOrNull(index)?.let { eventHandler.onSectionLinkClicked(it) }
    }

    override fun bind(item: RowItemBase) {
        sectionLinks = (item as SectionGridRowItem).sectionLinks
        for (i in 0 until tileViews.size) {
            val sectionLink: ValidSectionLink? = sectionLinks.getOrNull(i)
            if (sectionLink != null) {
                tileViews[i].visibility = View.VISIBLE
                ImageManager.create(itemView.context).load(sectionLink.image).into(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // GONE collapses unused tiles, so with one link only the first tile takes space;
                // links past the third are not shown.
                tileViews[i].visibility = View.GONE
            }
        }
    }

    companion object {
    }
}
