/*
 * Binds the title and description of the current video into a header row inflated from
 * video_player_current_info.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.ui.SectionActions
import util.setTextOrHide

/** The video being watched, its title and description, at the top of the related videos. */
class VideoInfoViewHolder(parent: ViewGroup, private val actionHandler: SectionActions) : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.video_player_current_info, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.video_player_current_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.video_player_current_description)

    /**
     * This only accepts a CurrentVideoInfoItem; any other ListItem throws ClassCastException at
     * the cast.
     */
    override fun bind(item: ListItem) {
        val videoItem = (item as CurrentVideoInfoItem).videoItem
        titleView.text = videoItem.title
        descriptionView.setTextOrHide(videoItem.description)
    }
}
