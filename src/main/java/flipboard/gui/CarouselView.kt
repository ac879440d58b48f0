package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.model.FeedItem
import flipboard.service.Section

/** Pages the user swipes through sideways, each made by [viewAdapter] from one of the items it is given. */
class CarouselView(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    interface ViewAdapter<T> {
        fun createView(item: T, position: Int, recycled: View?, parent: ViewGroup): View
        fun isRecyclable(): Boolean
        fun getItemViewType(item: T, position: Int): Int
    }

    var viewAdapter: ViewAdapter<*>? = null
    private var items: List<Any?> = emptyList()
    private val pageViews = HashMap<Int, View>()
    private var section: Section? = null
    private var item: FeedItem? = null

    /** The height of the header above the pages: this carousel has none. */
    val headerHeight = 0
    val viewCount: Int get() = items.size

    fun setItems(items: List<*>) {
        this.items = items
        pageViews.clear()
        adapter = Pages()
    }

    fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
    }

    fun getPageView(position: Int): View? = pageViews[position]

    /** This carousel shows no hint that more pages follow, nor that one is an ad. */
    fun showArrowHint() {}

    fun showAdHint() {}

    fun reloadPages(keepPosition: Boolean) {
        val position = currentItem
        adapter?.notifyDataSetChanged()
        if (keepPosition) currentItem = position
    }

    private inner class Pages : PagerAdapter() {
        override fun getCount() = items.size

        override fun isViewFromObject(view: View, page: Any) = view === page

        @Suppress("UNCHECKED_CAST")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = (viewAdapter as ViewAdapter<Any?>).createView(items[position], position, null, container)
            container.addView(view)
            pageViews[position] = view
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
            pageViews.remove(position)
        }

        override fun getItemPosition(page: Any) = POSITION_NONE
    }
}
