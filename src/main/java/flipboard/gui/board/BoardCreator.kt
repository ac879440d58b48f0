package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import resources.R

/**
 * The last page of the home carousel, from which the user creates a new board.
 */
class BoardCreator(activity: FlipboardActivity, onBoardClick: (TopicInfo) -> Unit) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val headerView: TextView = contentView.findViewById(R.id.board_creator_header)
    private val boardsView: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards)

    /** Scale of the carousel title while it turns into this page's header. */
    val searchTextScale: Float
        get() = headerView.textSize / activity.resources.getDimension(R.dimen.carousel_title_text_size)

    /** Vertical distance the carousel title travels to reach this page's header. */
    val searchOffset: Float
        get() = headerView.top.toFloat()

    private val activity = activity

    init {
        headerView.text = activity.getString(StringRes.board_creation_title)
        boardsView.onBoardClick = onBoardClick
        boardsView.setBoards(listOf(BoardsRecyclerView.CustomBoardInfo(activity.getString(StringRes.create_custom_board_title))))
    }

    /** [progress] goes from 0 (page off screen) to 1 (page fully shown). */
    fun onScrollProgress(progress: Float) {
        headerView.alpha = progress
        boardsView.translationY = (1f - progress) * boardsView.height / 4f
    }

    fun onPageShown() {
        boardsView.scrollToPosition(0)
        headerView.alpha = 1f
        boardsView.translationY = 0f
    }
}
