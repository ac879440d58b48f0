/*
 * Holds explore rows, either wrapping a CarouselPage's view or a row containing a ListView.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import resources.R

sealed class ExploreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /** This type of view holder wraps a [CarouselPage] */
    class PresenterViewHolder(val presenter: CarouselPage) : ExploreViewHolder(presenter.view)

    class ListViewHolder(itemView: View) : ExploreViewHolder(itemView) {

        /**
         * Looked up once at construction, so itemView must already contain explore_tab_list_view.
         */
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
    }

    companion object

}
