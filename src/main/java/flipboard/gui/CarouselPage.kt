package flipboard.gui

import android.view.View

/**
 * A page of a pager that a presenter fills: its view, filled for the section it is bound to (null: its own content).
 */
interface CarouselPage {
    val view: View

    fun bind(sectionId: String?, navFrom: String?)

    /** The pager moved to this page, from the page of [previousListKey]. */
    fun onPageEntered(listKey: String, previousListKey: String) {}

    /** The pager moved away from this page. */
    fun onPageExited() {}
}
