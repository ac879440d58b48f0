package flipboard.gui.board

import events.EditionChangedEvent
import flipboard.io.SectionRequests
import flipboard.service.Section
import util.observeOnMain
import util.subscribeOnIo

/**
 * Removes the section from home once the user confirmed; a sheet opened to make room for a new
 * favorite is then closed.
 */
internal class RemoveConfirmListener(
    private val section: Section,
    private val holder: FavoritesReorderSheet.ReorderAdapter.SectionViewHolder,
    private val sheet: FavoritesReorderSheet
) : () -> Unit {
    override fun invoke() {
        holder.reorderable = false
        SectionRequests.removeSection(section, "edit_home")
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { sheet.onItemRemoved() }
            .subscribe(EditionChangedEvent())
    }
}
