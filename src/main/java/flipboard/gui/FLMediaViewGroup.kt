package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.ui.ImageManager

/**
 * A row of media views sharing the width equally, one per image.
 */
class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** A medium shown in the group. */
    sealed class Media {
        class Image(val image: flipboard.model.ValidImage) : Media()
    }

    /**
     * Shows [media]; [placeholderResId] is shown while an image loads and [fallbackColor] is the
     * background of the views.
     */
    fun setMedia(media: List<Media>, placeholderResId: Int?, fallbackColor: Int?) {
        orientation = HORIZONTAL
        while (childCount > media.size) removeViewAt(childCount - 1)
        while (childCount < media.size) addView(FLMediaView(context), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        media.forEachIndexed { index, medium ->
            val view = getChildAt(index) as FLMediaView
            fallbackColor?.let { view.setBackgroundColor(it) }
            when (medium) {
                is Media.Image -> {
                    placeholderResId?.let { view.getOrCreateImageView().setImageResource(it) }
                    ImageManager.create(context).load(medium.image).into(view)
                }
            }
        }
    }
}
