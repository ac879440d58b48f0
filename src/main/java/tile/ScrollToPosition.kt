/*
 * Takes the holder's adapter position, adds one unless the handler's
 * acceptedOrRejectedColumnsFirst is set, and passes the result to the user's moveSection with 1
 * and false.
 */
package tile

import flipboard.service.FlipboardManager

internal class ScrollToPosition(
    private val handler: ActionHandler,
    private val holder: ActionHandler.SectionAdapter.SectionViewHolder
) : () -> Unit {
    override fun invoke() {
        val scrollToPosition = if (handler.acceptedOrRejectedColumnsFirst) {
            holder.adapterPosition
        } else {
            holder.adapterPosition + 1
        }
        FlipboardManager.instance.user.moveSection(scrollToPosition, 1, false)
    }
}
