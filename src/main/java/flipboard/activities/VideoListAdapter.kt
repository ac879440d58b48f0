/*
 * Backs a RecyclerView of video rows. Each ListItem's viewType ordinal picks its view holder;
 * updateItems rebuilds the whole list, and addItem appends one video. Binding a row near the end
 * asks the section to refresh so more videos can arrive.
 */
package flipboard.activities

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.SectionActions
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem

class VideoListAdapter(private val actionHandler: SectionActions, private val onClickVideo: (ValidItem<FeedItem>) -> Unit)
    : RecyclerView.Adapter<ItemViewHolder>() {

    private val items = mutableListOf<ListItem>()

    fun addItem(item: VideoUrlItem<FeedItem>) {
        items.add(VideoItem2(item))
        notifyItemInserted(items.lastIndex)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])

        // With 20 items, positions 14 to 19 satisfy this, so every bind in that range calls
        // refreshSection again.
        if (position + 5 >= items.size - 1) {
            // Near the end of the list, request more items.
            actionHandler.refreshSection()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // viewType is the ordinal returned by getItemViewType, so indexing values() maps it back
        // to the row type.
        return when (VideoRowType.values()[viewType]) {
            VideoRowType.HEADER -> HeaderViewHolder(parent)
            VideoRowType.VIDEO_ITEM -> VideoItemViewHolder(parent, onClickVideo)
            VideoRowType.CURRENT_VIDEO_INFO -> actionHandler.run {
                VideoInfoViewHolder(parent, this) }
            VideoRowType.NO_MORE_VIDEOS -> NoMoreVideosViewHolder(parent)
        }
    }

    fun updateItems(item: FeedItem?, items: List<VideoUrlItem<FeedItem>>, headerTitle: String) {
        this.items.clear()

        // The current-video row is added only when the item converts to a video item.
        item?.toVideoItem(false)?.let {
            // current video info
            this.items.add(CurrentVideoInfoItem(it))
        }

        this.items.add(HeaderItem(headerTitle))

        // An empty list still shows the header, followed by a no-more-videos row.
        if (items.isEmpty()) {
            this.items.add(NoMoreVideosItem())
        } else {
            for (videoItem in items) {
                this.items.add(VideoItem2(videoItem))
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].viewType.ordinal
}
