package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Base of the item views that measure and place their children by hand, with helpers that take the
 * children's margins into account.
 */
abstract class ItemLayoutBase @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** The list stopped scrolling with this item shown: items that play or animate start here. */
    open fun onScrollSettled() {}

    /** Measures [child] with the given specs minus its margins; a gone child is skipped. */
    fun measureChildView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child.visibility != View.GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
        }
    }

    fun measureView(child: View, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        measureChildView(child, widthMeasureSpec, heightMeasureSpec)

    fun measuredHeightWithMargins(child: View): Int = LayoutHelper.getMeasuredHeightWithMargins(child)

    fun measuredWidthWithMargins(child: View): Int = LayoutHelper.getMeasuredWidthWithMargins(child)

    /** Places [child] from [startEdge] (from the right when [mirror]), aligned by [alignment] between [topEdge] and [endEdge]. */
    fun layoutChildAligned(child: View, startEdge: Int, topEdge: Int, endEdge: Int, alignment: Int, mirror: Boolean): Int =
        LayoutHelper.layoutFromStart(child, startEdge, topEdge, endEdge, alignment, mirror)

    public override fun measureChildWithMargins(child: View, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    companion object LayoutHelper {
        private fun View.margins(): MarginLayoutParams? = layoutParams as? MarginLayoutParams

        @JvmStatic
        fun getMeasuredWidthWithMargins(view: View): Int {
            if (view.visibility == View.GONE) return 0
            val lp = view.margins()
            return view.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        @JvmStatic
        fun getMeasuredHeightWithMargins(view: View): Int {
            if (view.visibility == View.GONE) return 0
            val lp = view.margins()
            return view.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        /**
         * Places [view] with its top at [top] inside the horizontal span [left]..[right], aligned by
         * [gravity] (start, end or center horizontal). Returns the height taken with the margins.
         */
        @JvmStatic
        fun layoutChild(view: View, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (view.visibility == View.GONE) return 0
            val lp = view.margins()
            val width = view.measuredWidth
            val x = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - width) / 2
                Gravity.END, Gravity.RIGHT -> right - width - (lp?.rightMargin ?: 0)
                else -> left + (lp?.leftMargin ?: 0)
            }
            val y = top + (lp?.topMargin ?: 0)
            view.layout(x, y, x + width, y + view.measuredHeight)
            return getMeasuredHeightWithMargins(view)
        }

        /** Places [view] starting at [start] (from the right when [isRtl]); returns the width taken. */
        @JvmStatic
        fun layoutFromStart(view: View, start: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int {
            if (view.visibility == View.GONE) return 0
            val lp = view.margins()
            val width = view.measuredWidth
            val x = if (isRtl) start - (lp?.rightMargin ?: 0) - width else start + (lp?.leftMargin ?: 0)
            val y = verticalPosition(view, top, bottom, gravity)
            view.layout(x, y, x + width, y + view.measuredHeight)
            return getMeasuredWidthWithMargins(view)
        }

        /** Places [view] ending at [end] (from the left when [isRtl]); returns the width taken, negative towards the start. */
        @JvmStatic
        fun layoutFromEnd(view: View, end: Int, top: Int, bottom: Int, gravity: Int, isRtl: Boolean): Int {
            if (view.visibility == View.GONE) return 0
            val lp = view.margins()
            val width = view.measuredWidth
            val x = if (isRtl) end + (lp?.leftMargin ?: 0) else end - (lp?.rightMargin ?: 0) - width
            val y = verticalPosition(view, top, bottom, gravity)
            view.layout(x, y, x + width, y + view.measuredHeight)
            val taken = getMeasuredWidthWithMargins(view)
            return if (isRtl) taken else -taken
        }

        fun measuredWidthWithMargins(view: View): Int = getMeasuredWidthWithMargins(view)

        @JvmStatic
        fun layoutFromTop(view: View, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

        @JvmStatic
        fun layoutFromBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAligned(view, bottom, left, right, gravity)

        @JvmStatic
        fun widthOf(view: View): Int = getMeasuredWidthWithMargins(view)

        @JvmStatic
        fun heightOf(view: View): Int = getMeasuredHeightWithMargins(view)

        @JvmStatic
        fun place(view: View, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

        @JvmStatic
        fun placeAt(view: View, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

        /** Places [view] with its bottom at [bottom] inside [left]..[right], aligned by [gravity]; returns the height taken. */
        @JvmStatic
        fun layoutAligned(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int =
            layoutChild(view, bottom - getMeasuredHeightWithMargins(view), left, right, gravity)

        @JvmStatic
        fun placeAtBottom(view: View, bottom: Int, left: Int, right: Int, gravity: Int): Int = layoutAligned(view, bottom, left, right, gravity)

        fun measuredHeightWithMargins(view: View): Int = getMeasuredHeightWithMargins(view)

        /** Stretches [view] over the given bounds. */
        @JvmStatic
        fun layoutFill(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (view.visibility != View.GONE) view.layout(left, top, right, bottom)
        }

        /** Places [view] at the top of [top]..[left]..[right], aligned by [gravity]; returns the height taken. */
        @JvmStatic
        fun layoutTopAligned(view: View, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(view, top, left, right, gravity)

        /** Places [view] with its right edge at [right] between [top] and [bottom], aligned by [gravity]; returns the width taken. */
        @JvmStatic
        fun layoutRightAligned(view: View, right: Int, top: Int, bottom: Int, gravity: Int): Int =
            -layoutFromEnd(view, right, top, bottom, gravity, false)

        /** Centers [view] in the given bounds. */
        @JvmStatic
        fun layoutInBounds(view: View, left: Int, top: Int, right: Int, bottom: Int) {
            if (view.visibility == View.GONE) return
            val x = left + (right - left - view.measuredWidth) / 2
            val y = top + (bottom - top - view.measuredHeight) / 2
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        private fun verticalPosition(view: View, top: Int, bottom: Int, gravity: Int): Int {
            val lp = view.margins()
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.CENTER_VERTICAL -> top + (bottom - top - view.measuredHeight) / 2
                Gravity.BOTTOM -> bottom - view.measuredHeight - (lp?.bottomMargin ?: 0)
                else -> top + (lp?.topMargin ?: 0)
            }
        }
    }
}
