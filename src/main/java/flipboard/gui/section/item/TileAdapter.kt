/*
 * Diffing list adapter that shows feed items as tiles. The tile kind is fixed per adapter by
 * adapterTileType, every holder gets the parent section, and each bind hands the item at that
 * position to the holder's binder.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class TileAdapter(
	private val adapterTileType: AdapterTileType,
	private val parentSection: Section?
) : ListAdapter<FeedItem, TileViewHolder>(FeedItem.diffUtilItemCallback) {
	override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
		holder.binder.bind(getItem(position))
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
		// viewType is ignored, so every row in one adapter uses the same tile class.
		val tileView = when (adapterTileType) {
			AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
			AdapterTileType.TALL -> TallTile(parent.context)
		}

		return TileViewHolder(tileView, parentSection)
	}
}
