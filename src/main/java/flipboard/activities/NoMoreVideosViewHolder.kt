/*
 * Inflates the no-more-videos layout; bind ignores the item because the row shows only that
 * layout.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import app.resources.R

class NoMoreVideosViewHolder(parent: ViewGroup) : ItemViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.report_no_more_videos, parent, false)) {

    override fun bind(item: ListItem) {
        // Nothing
    }
}
