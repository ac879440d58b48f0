/*
 * Shows up to four publisher tiles, each an image and a title, and reports a tile tap to the
 * EventHandler as that tile's section link. bind stores the row item's link list and fills tile i
 * from link i. The click listeners are set once in init but read that list at tap time, so they
 * follow the latest bind.
 */
package home.feed.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.ValidSectionLink
import app.resources.IdRes
import app.resources.LayoutRes
import app.ui.ImageManager

internal class PublisherGridRowHolder(parent: ViewGroup, eventHandler: EventHandler) :
        ViewHolderBase(LayoutInflater.from(parent.context).inflate(LayoutRes.publisherGridRowLayout, parent, false)) {

    private lateinit var sectionLinks: List<ValidSectionLink>
    private val tileViews: List<View> = listOf(
            itemView.findViewById(IdRes.publisherGridRowTile1),
            itemView.findViewById(IdRes.publisherGridRowTile2),
            itemView.findViewById(IdRes.publisherGridRowTile3),
            itemView.findViewById(IdRes.publisherGridRowTile4)
    )

    /**
     * All four tiles share the same child ids, so each lookup is made inside its own tile rather
     * than on itemView.
     */
    private val tileImageViews: List<ImageView> = tileViews.map { it.findViewById<ImageView>(IdRes.publisherGridRowTileImage) }
    private val tileTitleViews: List<TextView> = tileViews.map { it.findViewById<TextView>(IdRes.publisherGridRowTileTitle) }


    init {
        tileViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                onTileClicked(this, index, eventHandler, it)
            }
        }
    }

    private fun onTileClicked(holder: PublisherGridRowHolder, index: Int, eventHandler: EventHandler, view: View) {
        // A tile index past the end of the list gives null from getOrNull, so the tap does
        // nothing.
        holder.sectionLinks.getOrNull(index)?.let { eventHandler.onSectionLinkClicked(it) }
    }

    override fun bind(item: RowItemBase) {
        sectionLinks = (item as PublisherGridRowItem).sectionLinks
        for (i in 0 until tileViews.size) {
            val sectionLink: ValidSectionLink? = sectionLinks.getOrNull(i)
            if (sectionLink != null) {
                tileViews[i].visibility = View.VISIBLE
                ImageManager.create(itemView.context).load(sectionLink.image).into(tileImageViews[i])
                tileTitleViews[i].text = sectionLink.title
            } else {
                // INVISIBLE keeps the empty tile's space so filled tiles stay in their slots; for
                // example, two links fill tiles 0 and 1 and hide tiles 2 and 3, and links past the
                // fourth are never shown.
                tileViews[i].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
    }
}
