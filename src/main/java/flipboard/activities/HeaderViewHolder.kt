/*
 * Inflates the feed header layout; bind casts the item to HeaderItem, so any other ListItem throws
 * ClassCastException, and passes its title to setTextOrHide.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import util.setTextOrHide

class HeaderViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.video_player_feed_header, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.video_player_feed_header_title)

    override fun bind(item: ListItem) {
        titleView.setTextOrHide((item as HeaderItem).title)
    }
}
