package flipboard.gui

import android.view.View

/**
 * A page of the home screen (bottom navigation tab) with its content view.
 */
interface CardPresenter {
    val view: View

    /** Called when the card becomes the visible tab. */
    fun onEnter(sectionId: String?, source: String?)

    /** Called when the card stops being the visible tab. */
    fun onExit()
}
