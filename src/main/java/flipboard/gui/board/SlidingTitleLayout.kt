/*
 * Keeps one TextView per carousel page in a horizontal row and scrolls the strip as the pager
 * moves, interpolating between the left edges of the current and next titles. setPager registers
 * the strip as the pager's page-change listener. setElements rebuilds the titles; it reads the
 * pager's current item, so without a pager no title is selected and the strip scrolls to the first
 * one. updateScrollOffset is driven separately and morphs the last title into the creation page's
 * header.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.model.Image
import resources.R

/**
 * The strip of page titles above the home carousel; it follows the pager's scroll so the current
 * page's title stays at the start of the strip.
 */
class SlidingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HorizontalScrollView(context, attrs), ViewPager.OnPageChangeListener {

    /** What the strip shows for each page. */
    interface Elements {
        fun getItemCount(): Int
        fun getTitle(position: Int): CharSequence
        fun getMastheadLogo(position: Int): Image?
        fun getMastheadAvatar(position: Int): Image?
        fun isPageSelected(position: Int): Boolean
        fun isCreationPageEnabled(position: Int): Boolean
    }

    /**
     * The scroll view's single child; every title view lives here, indexed by page position.
     */
    private val titlesContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private var pager: ViewPager? = null
    private var elements: Elements? = null

    /** The title of the page currently selected in the pager. */
    val currentSelected: View
        get() = getTitleView(pager?.currentItem ?: 0)

    init {
        isHorizontalScrollBarEnabled = false
        addView(titlesContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Unregisters from the previous pager first, so an old pager stops driving the strip.
     */
    fun setPager(viewPager: ViewPager) {
        pager?.removeOnPageChangeListener(this)
        pager = viewPager
        viewPager.addOnPageChangeListener(this)
    }

    fun setElements(elements: Elements) {
        this.elements = elements
        val count = elements.getItemCount()
        // Trims or grows the title list to match the count and reuses the existing views; for
        // example, 5 titles and a count of 3 removes the last two.
        while (titlesContainer.childCount > count) {
            titlesContainer.removeViewAt(titlesContainer.childCount - 1)
        }
        while (titlesContainer.childCount < count) {
            titlesContainer.addView(createTitleView(titlesContainer.childCount))
        }
        for (position in 0 until count) {
            val titleView = titlesContainer.getChildAt(position) as TextView
            titleView.text = elements.getTitle(position)
            // A title is disabled only when its page is selected and the creation page is not
            // enabled for it.
            titleView.isEnabled = !elements.isPageSelected(position) || elements.isCreationPageEnabled(position)
            titleView.isSelected = position == pager?.currentItem
        }
        // Posted so that the scroll runs after layout, when the titles' left edges are known.
        post { scrollToPage(pager?.currentItem ?: 0, 0f) }
    }

    /**
     * Clamps the position into the existing titles; with no titles getChildAt returns null, and
     * the strip itself is returned.
     */
    fun getTitleView(position: Int): View =
        titlesContainer.getChildAt(position.coerceIn(0, (titlesContainer.childCount - 1).coerceAtLeast(0))) ?: this

    /**
     * Moves the last title as the board creation page comes in: [offset] goes from 0 to 1, the title
     * scales to [searchTextScale] and moves down by [searchOffset].
     */
    fun updateScrollOffset(offset: Float, searchTextScale: Float, searchOffset: Float) {
        val lastTitle = titlesContainer.getChildAt(titlesContainer.childCount - 1) ?: return
        // Linear interpolation: with searchTextScale 0.5, offset 0 gives 1, 0.5 gives 0.75 and 1
        // gives 0.5.
        val scale = 1f + (searchTextScale - 1f) * offset
        // The pivot sits at the top-left corner, so the title scales toward its start.
        lastTitle.pivotX = 0f
        lastTitle.pivotY = 0f
        lastTitle.scaleX = scale
        lastTitle.scaleY = scale
        lastTitle.translationY = searchOffset * offset
        // Every title but the last fades out as the offset grows, reaching alpha 0 at offset 1.
        for (i in 0 until titlesContainer.childCount - 1) {
            titlesContainer.getChildAt(i).alpha = 1f - offset
        }
    }

    private fun createTitleView(position: Int): TextView {
        val padding = resources.getDimensionPixelSize(R.dimen.carousel_title_padding)
        return TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.carousel_title_text_size))
            setPadding(padding, 0, padding, 0)
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            // The target page is the title's index in the container at click time.
            setOnClickListener { pager?.setCurrentItem(titlesContainer.indexOfChild(this), true) }
        }
    }

    private fun scrollToPage(position: Int, positionOffset: Float) {
        val current = titlesContainer.getChildAt(position) ?: return
        val next = titlesContainer.getChildAt(position + 1)
        // For example, current left 0, next left 200 and offset 0.25 scroll to 50; with no next
        // title, the strip stays at the current title.
        val x = current.left + ((next?.left ?: current.left) - current.left) * positionOffset
        scrollTo(x.toInt(), 0)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scrollToPage(position, positionOffset)
    }

    /**
     * Only the selected flags change here; the scrolling comes from onPageScrolled.
     */
    override fun onPageSelected(position: Int) {
        for (i in 0 until titlesContainer.childCount) {
            titlesContainer.getChildAt(i).isSelected = i == position
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
