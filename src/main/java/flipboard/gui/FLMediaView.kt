package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows an item's image; the image view is created when an image is first loaded into it.
 */
open class FLMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var imageView: ImageView? = null

    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
        set(value) {
            field = value
            imageView?.scaleType = value
        }

    /** Empties the view, for an item without image. */
    fun clear() {
        imageView?.setImageDrawable(null)
    }

    fun setImageResource(resId: Int) = getOrCreateImageView().setImageResource(resId)

    fun getOrCreateImageView(): ImageView = imageView ?: ImageView(context).also {
        it.scaleType = scaleType
        addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageView = it
    }
}
