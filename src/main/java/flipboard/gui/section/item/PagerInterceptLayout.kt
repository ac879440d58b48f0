/*
 * Wraps a scrollable first child inside a ViewPager2 and decides, on each intercepted touch event,
 * whether ancestors may take the gesture. onInterceptTouchEvent hands every event to
 * updateParentIntercept, which finds the nearest ViewPager2 ancestor and records the down
 * position. On moves past the touch slop, it allows or blocks ancestor interception by gesture
 * direction and by whether the child can still scroll. It returns FrameLayout's own interception
 * result.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class PagerInterceptLayout(context: Context) : FrameLayout(context) {

    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private fun canScrollPager(orientation: Int, delta: Float): Boolean {
        // The sign is flipped, so delta -1 checks canScroll(1) and delta 1 checks canScroll(-1); a
        // missing child counts as not scrollable.
        val deltaSign = -Math.signum(delta).toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> getChild()?.canScrollHorizontally(deltaSign) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> getChild()?.canScrollVertically(deltaSign) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    /*
     * Keeps the enclosing ViewPager2 from intercepting the gesture while the first child can
     * still scroll along the pager's orientation. Does nothing when the child cannot scroll
     * in either direction.
     */
    private fun updateParentIntercept(event: MotionEvent) {
        val viewPager = getParentViewPager()
        if (viewPager != null) {
            val orientation = viewPager.orientation

            val canRight = canScrollPager(orientation, -1f)
            val canLeft = canScrollPager(orientation, 1f)
            // If the child cannot scroll either way, interception is left untouched.
            if (canRight || canLeft) {

                if (event.action == MotionEvent.ACTION_DOWN) {
                    downX = event.x
                    downY = event.y
                    // requestDisallowInterceptTouchEvent travels up the hierarchy, so this also
                    // reaches the ViewPager2.
                    parent.requestDisallowInterceptTouchEvent(true)
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    val upDown = event.x - downX
                    val leftRight = event.y - downY

                    val headlineEnable = orientation == ViewPager2.ORIENTATION_HORIZONTAL

                    // The delta along the pager is halved. On a horizontal pager, a move of 40 px
                    // sideways and 30 px down compares 20 with 30, counts as vertical, and lets
                    // ancestors intercept.
                    val dxScaled = abs(upDown) * (if (headlineEnable) 0.5f else 1f)
                    val dyScaled = abs(leftRight) * (if (headlineEnable) 1f else 0.5f)

                    if (dxScaled > touchSlop || dyScaled > touchSlop) {
                        if (headlineEnable == dyScaled > dxScaled) {
                            parent.requestDisallowInterceptTouchEvent(false)
                        } else if (canScrollPager(orientation, if (headlineEnable) upDown else leftRight)) {
                            // Child wants to scroll
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // Child does not want (or is not allowed) to scroll, intercept
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }

        }
    }

    private fun getChild(): View? {
        return if (childCount > 0) {
            getChildAt(0)
        } else {
            null
        }
    }

    private fun getParentViewPager(): ViewPager2? {
        // Climbs until it finds a ViewPager2 or reaches a parent that is not a View, returning
        // null if there is no enclosing ViewPager2.
        var parentFound: View? = parent as? View
        while (parentFound != null && parentFound !is ViewPager2) {
            parentFound = parentFound.parent as? View
        }
        return parentFound as? ViewPager2
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        updateParentIntercept(e)
        return super.onInterceptTouchEvent(e)
    }
}
