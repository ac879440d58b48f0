package flipboard.activities

import android.content.Context
import android.view.OrientationEventListener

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
