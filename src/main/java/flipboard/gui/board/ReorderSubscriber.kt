package flipboard.gui.board

import events.EditionChangedEvent
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.SectionRequests
import util.observeOnMain
import util.subscribeOnIo

/**
 * Follows the saving of a reordered favorite; when it fails, the sheet shows the saved order again.
 */
internal class ReorderSubscriber(private val sheet: FavoritesReorderSheet) : EditionChangedEvent<Any>() {
    override fun onError(e: Throwable) {
        SectionRequests.favoritesAndOptOuts()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EditionChangedEvent<FavoritesAndOptOuts>() {
                override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                    sheet.setSections(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
                }
            })
    }
}
