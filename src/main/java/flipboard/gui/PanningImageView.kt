/*
 * Loads an image through ImageManager and pans it by animating the view's scrollX; panBy shifts it
 * directly.
 */
package flipboard.gui

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.ui.ImageManager
import flipboard.model.Image

/** A background image that slowly pans sideways while a page shows, and follows the user's swipes. */
class PanningImageView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    private var panning: ObjectAnimator? = null

    fun setImage(image: Image?) {
        ImageManager.create(context).load(image).into(this)
    }

    fun startPanning() {
        if (panning == null) {
            // Animates from the current scroll to a quarter of the width further over 20 s. Until
            // stopPanning clears it, further calls do nothing, even after the animation ends.
            panning = ObjectAnimator.ofInt(this, "scrollX", scrollX, scrollX + width / 4).setDuration(PAN_MILLIS).also { it.start() }
        }
    }

    fun stopPanning() {
        panning?.cancel()
        panning = null
    }

    fun panBy(offset: Int) = scrollBy(offset, 0)

    companion object {
        const val PAN_MILLIS = 20000L
    }
}
