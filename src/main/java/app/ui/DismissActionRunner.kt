/*
 * Closes the popup, runs the optional completion callback, then submits the item's enter event, in
 * that order.
 */
package app.ui

import flipboard.gui.ReaderPopup
import flipboard.model.UserCommsItem

internal class DismissActionRunner(private val popup: ReaderPopup, private val onDone: (() -> Unit)?, private val item: UserCommsItem) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        onDone?.invoke()
        UserCommsManager.submitEnterEvent(item)
    }

}
