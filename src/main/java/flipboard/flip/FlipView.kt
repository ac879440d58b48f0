package flipboard.flip

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Adapter
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Shows the pages of an [Adapter] one at a time and moves between them when the user swipes along the
 * [Orientation]. A header page can be pulled in before the first page and a footer page after the last one;
 * their [OverFlipListener] is told whether a release would trigger them and when the user releases.
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class Orientation { HORIZONTAL, VERTICAL }

    enum class State { IDLE, DRAGGING, FLIPPING }

    interface OverFlipListener {
        /** The header or footer page is being pulled; [overFlipped] tells whether releasing now triggers it. */
        fun onOverFlip(overFlipped: Boolean)

        /** The user let go of the header or footer page after pulling it far enough. */
        fun onOverFlipReleased()
    }

    private var orientation = Orientation.VERTICAL
    private var adapter: Adapter? = null
    private var offscreenPageLimit = 1
    private var current = 0
    private val pages = HashMap<Int, View>()
    private val pageChangeListeners = ArrayList<(Int, Boolean) -> Unit>()
    private val flipStateListeners = ArrayList<(State) -> Unit>()
    private val flipProgressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private var blockParentTouchesAfterFirstPage = false
    private var state = State.IDLE
    private var headerPage: View? = null
    private var headerListener: OverFlipListener? = null
    private var footerPage: View? = null
    private var footerListener: OverFlipListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downPosition = 0f
    private var dragDistance = 0f

    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            val count = adapter?.count ?: 0
            // The current page is clamped to the last page, or 0 for an empty adapter. All page
            // views are dropped and rebuilt, since positions may have changed.
            if (current >= count) current = maxOf(0, count - 1)
            pages.values.forEach { removeView(it) }
            pages.clear()
            layoutPages()
        }
    }

    val currentPageIndex: Int
        get() = current

    val currentIndex: Int
        get() = current

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }

    fun setOffscreenPageLimit(limit: Int) {
        offscreenPageLimit = limit
        layoutPages()
    }

    fun setAdapter(adapter: Adapter) {
        this.adapter?.unregisterDataSetObserver(dataSetObserver)
        this.adapter = adapter
        adapter.registerDataSetObserver(dataSetObserver)
        // This builds the first pages straight away, without waiting for a data change.
        dataSetObserver.onChanged()
    }

    fun setCurrentPageIndex(index: Int) {
        flipTo(index, false)
    }

    fun addPageChangeListener(listener: (Int, Boolean) -> Unit) {
        pageChangeListeners.add(listener)
    }

    fun addOnPageSelectedListener(listener: (Int, Boolean) -> Unit) = addPageChangeListener(listener)

    fun removeOnPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageChangeListeners.remove(listener)
    }

    /**
     * [listener] gets (progress, offset in pixels, current page) while a page is dragged: the fraction of the
     * page's length it was dragged, and (0, 0, page) once a page has settled.
     */
    fun addOnFlipProgressChangedListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.add(listener)
    }

    fun removeOnFlipProgressChangedListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    /** Past the first page, the parent views may not take the touches (the user flips pages, not the parent). */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    private fun notifyFlipProgress(progress: Float, offset: Int) {
        flipProgressListeners.toList().forEach { it(progress, offset, current) }
    }

    fun addFlipStateListener(listener: (State) -> Unit) {
        flipStateListeners.add(listener)
    }

    fun removeFlipStateListener(listener: (State) -> Unit) {
        flipStateListeners.remove(listener)
    }

    fun setHeaderPage(page: View, listener: OverFlipListener?) {
        // A header page set earlier is replaced.
        headerPage?.let { removeView(it) }
        headerPage = page
        headerListener = listener
        // The page stays hidden until the user pulls it into view.
        page.visibility = View.INVISIBLE
        addView(page)
    }

    fun setFooterPage(page: View, listener: OverFlipListener?) {
        footerPage?.let { removeView(it) }
        footerPage = page
        footerListener = listener
        page.visibility = View.INVISIBLE
        addView(page)
    }

    /** Shows the page at [index]; with [animate] the page fades in while the view is flipping. */
    fun flipTo(index: Int, animate: Boolean) {
        flipTo(index, animate, false)
    }

    private fun flipTo(index: Int, animate: Boolean, byUser: Boolean) {
        val count = adapter?.count ?: 0
        if (count == 0) return
        // Indexes out of range are clamped: 12 with 10 pages becomes 9. An empty adapter is
        // ignored.
        val target = index.coerceIn(0, count - 1)
        val changed = target != current
        current = target
        layoutPages()
        // Listeners run over a copy, so a listener may remove itself. They are told only when the
        // page actually changes. byUser is true for swipes.
        if (changed) pageChangeListeners.toList().forEach { it(target, byUser) }
        val page = pages[target]
        if (animate && page != null) {
            setState(State.FLIPPING)
            page.alpha = 0f
            // A 200 ms fade. Going back to IDLE afterwards reports progress (0, 0, page).
            page.animate().alpha(1f).setDuration(200).withEndAction { setState(State.IDLE) }.start()
        } else {
            setState(State.IDLE)
        }
    }

    private fun setState(newState: State) {
        // Listeners hear each state only once, not on repeats.
        if (state == newState) return
        state = newState
        flipStateListeners.toList().forEach { it(newState) }
        if (newState == State.IDLE) notifyFlipProgress(0f, 0)
    }

    // Keeps the views of the pages within the offscreen limit of the current one and shows only the current one.
    private fun layoutPages() {
        val adapter = adapter ?: return
        // The window spans offscreenPageLimit pages on each side: current 5 with limit 1 keeps
        // pages 4 to 6. With no pages, last is -1 and the loop adds nothing.
        val first = maxOf(0, current - offscreenPageLimit)
        val last = minOf(adapter.count - 1, current + offscreenPageLimit)
        val iterator = pages.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key < first || entry.key > last) {
                removeView(entry.value)
                iterator.remove()
            }
        }
        for (index in first..last) {
            val page = pages.getOrPut(index) {
                // New pages go in at index 0, behind the views already added, so the header and
                // footer pages draw above them. No view is passed in for reuse.
                adapter.getView(index, null, this).also { addView(it, 0) }
            }
            page.visibility = if (index == current) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun position(event: MotionEvent) = if (orientation == Orientation.VERTICAL) event.y else event.x

    private fun length() = if (orientation == Orientation.VERTICAL) height else width

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = position(event)
                dragDistance = 0f
                // Past the first page, the parent is told not to take this gesture.
                if (blockParentTouchesAfterFirstPage && current > 0) parent?.requestDisallowInterceptTouchEvent(true)
            }
            // The gesture is taken from the children only once it moves more than the touch slop.
            MotionEvent.ACTION_MOVE -> if (abs(position(event) - downPosition) > touchSlop) {
                setState(State.DRAGGING)
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPosition = position(event)
                dragDistance = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                setState(State.DRAGGING)
                dragDistance = position(event) - downPosition
                // Progress is the dragged fraction of the length: 300 px on a 1200 px view gives
                // 0.25, capped at 1.
                if (length() > 0) notifyFlipProgress((abs(dragDistance) / length()).coerceAtMost(1f), dragDistance.toInt())
                showOverFlip()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onRelease(event.actionMasked == MotionEvent.ACTION_UP)
        }
        return true
    }

    // A drag towards the start (positive distance) flips back, towards the end flips forward.
    private fun showOverFlip() {
        val count = adapter?.count ?: 0
        // Releasing triggers the header or footer past a quarter of the length: 300 px on 1200 px.
        // The quarter uses integer division.
        val overFlipped = abs(dragDistance) > length() / 4
        val header = headerPage
        if (header != null && current == 0 && dragDistance > 0) {
            header.visibility = View.VISIBLE
            headerListener?.onOverFlip(overFlipped)
        }
        val footer = footerPage
        // This is also true when the adapter is empty.
        if (footer != null && current >= count - 1 && dragDistance < 0) {
            footer.visibility = View.VISIBLE
            footerListener?.onOverFlip(overFlipped)
        }
    }

    private fun onRelease(completed: Boolean) {
        val count = adapter?.count ?: 0
        val distance = dragDistance
        dragDistance = 0f
        headerPage?.visibility = View.INVISIBLE
        footerPage?.visibility = View.INVISIBLE
        // A canceled drag, or one no longer than the touch slop, flips nothing and just goes back
        // to IDLE.
        if (completed && abs(distance) > touchSlop) {
            val overFlipped = abs(distance) > length() / 4
            when {
                // At either end a drag never flips a page. It can only trigger the header or
                // footer, and only past the quarter.
                distance > 0 && current == 0 -> if (overFlipped) headerListener?.onOverFlipReleased()
                distance < 0 && current >= count - 1 -> if (overFlipped) footerListener?.onOverFlipReleased()
                distance > 0 -> {
                    flipTo(current - 1, true, true)
                    // flipTo sets the state itself, so the IDLE call below is skipped.
                    return
                }
                else -> {
                    flipTo(current + 1, true, true)
                    return
                }
            }
        }
        setState(State.IDLE)
    }
}
