/*
 * Shows one magazine as a tile in a RecyclerView. `create` inflates the tile layout and wraps it
 * in a holder, and `bind` fills the holder for each magazine shown in it. `bind` sets the title,
 * shows or hides the image, and sets what a tap does.
 */
package app.cynono

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.ImageManager
import app.ui.SectionActions
import flipboard.gui.FLMediaView
import flipboard.model.Magazine
import flipboard.service.Section
import flipboard.util.IntentFactory
import util.activityFromView

/** A magazine of a page box. */
class MagazineItem(val magazine: Magazine)

/**
 * A magazine shown as a tile (layout franchise_tile: its image and title) in a page box; a tap opens
 * the magazine.
 */
class MagazineViewHolder private constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.franchise_tile_title)
    private val imageView: FLMediaView = itemView.findViewById(R.id.franchise_tile_image)

    fun bind(magazine: Magazine, actionHandler: SectionActions, fromProfile: Boolean, navFrom: String) {
        titleView.text = magazine.title
        val image = magazine.image
        // Holders are recycled, so both branches set the visibility. Without the VISIBLE branch, a
        // tile that once held an image-less magazine would stay hidden.
        if (image == null) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageManager.create(itemView.context).load(image).into(imageView)
        }
        // The listener is replaced on each bind. A magazine without a remote id gets a tile that
        // does nothing when tapped.
        itemView.setOnClickListener { view ->
            magazine.remoteid?.let { IntentFactory.openMagazine(view.activityFromView(), it, navFrom) }
        }
    }

    companion object {
        /**
         * Inflating with attachToRoot false lets the parent supply layout params while
         * RecyclerView attaches the view itself.
         */
        fun create(section: Section, parent: ViewGroup) =
            MagazineViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.franchise_tile, parent, false))
    }
}
