package flipboard.gui

import android.content.Context
import android.graphics.Rect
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

    /** The size of the image being loaded, in its own pixels. */
    var originalWidth = 0
        private set
    var originalHeight = 0
        private set

    /** How much of the image (a GIF) has been downloaded, 0 to 1. */
    var downloadProgress = 0f
        private set

    fun setOriginalSize(width: Int, height: Int) {
        originalWidth = width
        originalHeight = height
    }

    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
    }

    /** On a network where images load on demand: a tap loads the image of [request]. */
    fun setOnDemandImageUrl(request: util.ImageLoader.MediaRequestBuilder) {
        setOnClickListener {
            setOnClickListener(null)
            request.skipNetworkCheck().intoMediaView(this)
        }
    }

    public override fun isVisibleToUser(): Boolean = isShown && getGlobalVisibleRect(Rect())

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
