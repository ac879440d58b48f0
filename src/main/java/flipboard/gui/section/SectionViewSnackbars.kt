package flipboard.gui.section

import app.resources.StringRes
import app.ui.Logger
import com.google.android.material.snackbar.Snackbar
import flipboard.flip.FlipView

val sectionViewLog: Logger = Logger.create("section_view")

/** Tells that new items were loaded at the top of [pager], with an action to go back to the page at [previousIndex]. */
fun showSnackbar(pager: FlipView, previousIndex: Int): Snackbar =
    Snackbar.make(pager, StringRes.new_items_loaded, Snackbar.LENGTH_LONG)
        .setAction(StringRes.go_back) { pager.flipTo(previousIndex, true) }
        .also { it.show() }
