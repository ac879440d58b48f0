/*
 * Builds a horizontal row of a fixed number of topic chips separated by fixed-width spaces, and
 * works out how much screen width is left for the chips themselves.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import flipboard.gui.TopicTagView
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import util.DisplayUtils

/**
 * The only constructor takes maxTopicsPerRow, so this view can't be inflated from XML, and the
 * lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class TopicTagRowView(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {
    private val horizontalPadding = context.resources.getDimensionPixelSize(ViewResourceIds.topicPickerRowPadding)
    private val spaceWidth = context.resources.getDimensionPixelSize(ViewResourceIds.topicPickerSpacing)
    val topicTagViews: List<TopicTagView>
    val totalAvailableWidthForTopicTagViews: Int

    init {
        // Zero or negative counts throw before any child is added.
        if (maxTopicsPerRow < 1) {
            throw IllegalArgumentException("maxTopicsPerRow must be >= 1")
        }
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // initialize all TopicTagViews up front, one per slot in the row
        topicTagViews = (0 until maxTopicsPerRow).map { inflateTopicTagView(this) }
        // A Space of spaceWidth goes before every chip except the first, so n chips get n - 1
        // gaps.
        topicTagViews.forEachIndexed { i, v ->
            if (i > 0) {
                addView(Space(context), spaceWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(v)
        }
        // Screen width minus side padding and all gaps. For example, a 1080 px screen with 16 px
        // padding per side, 8 px spacing and 3 chips leaves 1080 - 32 - 16 = 1032 px. It uses the
        // screen width, not this view's measured width.
        totalAvailableWidthForTopicTagViews =
            DisplayUtils.getScreenWidth() -
            paddingLeft - paddingRight - spaceWidth * (maxTopicsPerRow - 1)
    }

    /**
     * The parent is passed only to supply layout params; the view is not attached here, and the
     * caller adds it.
     */
    private fun inflateTopicTagView(parent: ViewGroup): TopicTagView {
        val v =
            LayoutInflater
                .from(parent.context)
                .inflate(
                    LayoutRes.topic_tag_view,
                    parent,
                    false,
                )
        return v as TopicTagView
    }
}
