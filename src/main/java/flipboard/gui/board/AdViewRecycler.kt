package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import flipboard.service.AdTracker

/**
 * Takes the views of ads that are no longer placed out of the screen.
 */
object AdViewRecycler {
    fun recycle(adHolder: AdTracker.AdHolder) {
        val view = adHolder.floater as? View
        (view?.parent as? ViewGroup)?.removeView(view)
        adHolder.floater = null
    }
}
