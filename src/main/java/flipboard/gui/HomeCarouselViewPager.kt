/*
 * Pages a home carousel with a replaced scroller that eases out and can take an explicit scroll
 * duration, and passes activation changes to the adapter's pages. scrollToPage stores the duration
 * and a completion action, blocks all touches and sets the page; when the pager reports the idle
 * scroll state, the listener added in the constructor clears the duration, re-enables touches and
 * runs the action. Separately, setScrollEnabled turns off the pager's own swiping without blocking
 * touches to its children.
 */
package flipboard.gui

import activation.ViewActivation
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager
import flipboard.gui.board.HomeCarouselAdapter
import lifecycle.Activatable

class HomeCarouselViewPager : ViewPager, Activatable {
    /**
     * At most one pending action; a new scrollToPage runs the previous one before replacing it.
     */
    private var pendingAction: (() -> Unit)? = null
    private val scrollInterpolator = Interpolator { t -> t.easeOutQuint() }
    /**
     * Scroll duration in milliseconds for the next programmatic scroll, or -1 to use the duration
     * the scroller is given.
     */
    private var pendingItem = -1
    /**
     * When false, dispatchTouchEvent drops every event, so children get none either.
     */
    private var inputEnabled = true
    // When false, touch and intercept events are ignored
    private var scrollEnabled = true
    var active = false
    /**
     * When the adapter's current position differs from its last position the page item at that
     * position is toggled; otherwise the creation page's content view is. Other adapter types are
     * left alone.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        this.active = active
        val adapter = adapter
        if (adapter is HomeCarouselAdapter) {
            val position = adapter.currentPosition
            if (position != adapter.lastPosition) {
                adapter.getItem(position)?.setActive(active, true)
            } else {
                ViewActivation.setActive(adapter.getCreationPage()?.contentView, active)
            }
        }
        return active
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        try {
            // Replace the pager's scroller so the scroll duration can be controlled
            val mScroller = ViewPager::class.java.getDeclaredField("k")
            mScroller.isAccessible = true
            mScroller.set(this, HomeCarouselScroller(context, scrollInterpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // The action is cleared before it runs, so a scrollToPage call made from inside it
                // keeps its own new action.
                if (state == SCROLL_STATE_IDLE) {
                    pendingItem = -1
                    inputEnabled = true
                    val action = pendingAction
                    pendingAction = null
                    action?.invoke()
                }
            }
        })
    }

    /**
     * If page is already current the action runs at once and nothing else changes. Otherwise item
     * becomes the scroll duration, e.g. 400 gives a 400 ms scroll, and touches stay blocked until
     * the idle state.
     */
    fun scrollToPage(page: Int, item: Int, delay: Long = 0L, action: (() -> Unit)? = null) {
        if (currentItem == page) {
            action?.invoke()
            return
        }
        pendingItem = item
        inputEnabled = false
        // Runs any earlier action now so it isn't dropped when replaced.
        pendingAction?.invoke()
        pendingAction = action
        if (delay > 0) {
            postDelayed({ currentItem = page }, delay)
        } else {
            currentItem = page
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (!inputEnabled) false else super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnabled) false else super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (!scrollEnabled) false else super.onTouchEvent(ev)
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    /**
     * Both startScroll forms use pendingItem as the duration while it isn't -1.
     */
    private inner class HomeCarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            if (pendingItem != -1) {
                super.startScroll(startX, startY, dx, dy, pendingItem)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (pendingItem != -1) pendingItem else duration)
        }
    }
    companion object {
        /**
         * Maps 0 to 0 and 1 to 1, rising fast then slowing: 0.5 gives f = -0.5, f^5 = -0.03125,
         * result 0.96875.
         */
        private fun Float.easeOutQuint(): Float {
            val f = this - 1.0f
            return 1.0f + f * f * f * f * f
        }
    }
}
