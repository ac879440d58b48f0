/*
 * Inflates one video row for a RecyclerView and fills it from the VideoUrlItem inside a
 * VideoItem2: thumbnail, title, publisher name and avatar, duration and creation time. bind stores
 * the item so the row's click handler can pass it to onClickVideo.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui.ImageManager
import app.ui.formatTimestamp
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import app.resources.IdRes
import app.resources.LayoutRes
import util.ViewUtils

class VideoItemViewHolder(parent: ViewGroup, onClickVideo: (ValidItem<FeedItem>) -> Unit) :
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.player_item_video, parent, false)) {

    /**
     * Set only in bind; a click before the first bind would throw.
     */
    private lateinit var videoItem: VideoUrlItem<FeedItem>

    private val mediaView: FLMediaView = itemView.findViewById(IdRes.player_item_video_media)
    private val titleView: TextView = itemView.findViewById(IdRes.player_item_video_title)
    private val durationView: TextView = itemView.findViewById(IdRes.player_item_playback_duration)
    private val publisherNameView: TextView = itemView.findViewById(IdRes.player_item_video_publisher_name)
    private val publisherAvatarView: FLMediaView = itemView.findViewById(IdRes.player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.findViewById(IdRes.player_item_video_timestamp)

    init {
        itemView.setOnClickListener {
            onClickVideo(videoItem)
        }
    }

    override fun bind(item: ListItem) {
        // Any ListItem other than VideoItem2 fails this cast.
        videoItem = (item as VideoItem2).videoItem

        val context = itemView.context
        ImageManager.create(context).load(videoItem.image).into(mediaView)

        titleView.text = videoItem.title

        publisherNameView.text = videoItem.authorSectionLink?.title

        // Duration in seconds becomes clock text, for example 125 gives 02:05; the view is hidden
        // when the duration is null.
        ViewUtils.setTextOrGone(durationView, videoItem.duration?.let { DateUtils.formatElapsedTime(it.toLong()) })

        // The avatar is hidden instead of showing a stale image from a recycled row.
        if (videoItem.authorSectionLink?.image != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.create(context).circleCrop().load(videoItem.authorSectionLink?.image).into(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }

        // Hidden when the item has no creation date.
        ViewUtils.setTextOrGone(timestampView, videoItem.dateCreated?.formatTimestamp(context, false))
    }
}
