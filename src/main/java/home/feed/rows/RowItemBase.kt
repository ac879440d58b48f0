package home.feed.rows

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

/** The kinds of rows of the TV home; a row's view type is its ordinal. */
internal enum class ViewType { SECTION_ROW, SECTION_GRID_ROW, PUBLISHER_GRID_ROW, ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL }

/** A row of the TV home; a [viewType] of null is a plain section row. */
internal open class RowItemBase(val viewType: ViewType?, val id: String?)

/** The holder of a row of the TV home. */
internal abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: RowItemBase)
}

/** What the rows of the TV home hand on when they are tapped. */
internal interface EventHandler {
    fun onSectionLinkClicked(sectionLink: ValidSectionLink)

    fun onVideoClicked(videoItem: VideoItem<FeedItem>, sectionId: String, view: View)
}

/** A carousel row of a section's videos. */
internal class SimplePackageItem(val videos: List<VideoItem<FeedItem>>, val sectionId: String, viewType: ViewType) :
    RowItemBase(viewType, sectionId)
