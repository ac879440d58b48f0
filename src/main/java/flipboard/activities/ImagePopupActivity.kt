package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.OrientationEventListener
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.gui.ImagePagerAdapter
import flipboard.model.Image

/**
 * Shows an image of an article over the article, as FlipmagDetailView opens it (showImage with its clientRect):
 * the image in a pager on an overlay that keeps upright as the device turns.
 */
class ImagePopupActivity : FlipboardActivity() {

    override val screenName: String?
        get() = "image_popup"

    /** The layer that holds the image; [RotationListener] turns it against the device rotation. */
    class OverlayView(context: Context) : FrameLayout(context)

    private var rotationListener: RotationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageUrl = intent.getStringExtra(EXTRA_IMAGE_URL)
        if (imageUrl == null) {
            finish()
            return
        }
        val overlay = OverlayView(this)
        overlay.setBackgroundColor(intent.getIntExtra(EXTRA_LOADING_COLOR, Color.BLACK))
        overlay.addView(ViewPager(this).apply {
            adapter = object : ImagePagerAdapter<String>(listOf(imageUrl)) {
                override fun toImage(url: String) = Image(url)
            }
        })
        setContentView(overlay)
        rotationListener = RotationListener(0, overlay, this).apply { enable() }
    }

    override fun onDestroy() {
        rotationListener?.disable()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_IMAGE_URL = "extra_image_url"
        const val EXTRA_SOURCE_URL = "extra_source_url"
        const val EXTRA_IMAGE_RECT = "extra_image_rect"
        const val EXTRA_LOADING_COLOR = "extra_loading_color"

        @JvmStatic
        fun createIntent(context: Context, imageUrl: String, sourceUrl: String?, rect: Rect, loadingColor: Int): Intent =
            Intent(context, ImagePopupActivity::class.java)
                .putExtra(EXTRA_IMAGE_URL, imageUrl)
                .putExtra(EXTRA_SOURCE_URL, sourceUrl)
                .putExtra(EXTRA_IMAGE_RECT, rect)
                .putExtra(EXTRA_LOADING_COLOR, loadingColor)
    }
}

/**
 * Listens to orientation changes and rotates the overlay view against the device rotation.
 */
class RotationListener internal constructor(private val offset: Int, private val overlay: ImagePopupActivity.OverlayView, context: Context) : OrientationEventListener(context) {

    override fun onOrientationChanged(orientation: Int) {
        val rounded = Math.round(orientation / 90f) * 90
        val angle = (-rounded - offset) % 360

        // Keep the angle within -180..180
        val absolute = when {
            angle > 180 -> angle - 360
            angle < -180 -> angle + 360
            else -> angle
        }.toFloat()

        overlay.setRotation(absolute)
    }
}
