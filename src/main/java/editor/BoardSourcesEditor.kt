package editor

import android.view.View
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import search.ContentPicker
import util.observeOnMain
import util.subscribeOnIo

/**
 * The page of a board's section switcher that adds sources to the board: a search whose picked
 * section is added to the board, the board's new state going back through [onBoardUpdated].
 *
 * @param subsections the board's current sources (one already on the board is not added again)
 * @param board the board being edited
 */
class BoardSourcesEditor(
    private val activity: FlipboardActivity,
    private val onBoardUpdated: (BoardsResponse) -> Unit,
    private val subsections: () -> List<TopicInfo>,
    private val board: () -> TocSection,
) {
    val view: View = ContentPicker(activity, null, true) { source -> addSource(source) }.build()

    private fun addSource(source: Section) {
        if (subsections().any { it.remoteid == source.remoteId }) {
            return
        }
        val tocSection = board()
        FlipboardManager.instance.flapClient.client.addSectionToBoard(tocSection.boardId, source.remoteId, tocSection.version)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response -> onBoardUpdated(response) }
            .subscribe(EditionChangedEvent())
    }
}
