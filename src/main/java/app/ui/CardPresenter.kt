package app.ui

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.FavoritesFullDialog
import flipboard.model.TopicInfo

/** What the prompt cards show after the reader's choice. */
object CardPresenter {
    fun showFavoritesFullAlertFromPrompt(activity: FlipboardActivity, title: String) {
        FavoritesFullDialog.show(activity, title, null)
    }

    /** Names the topics that were added; [toHome] when they went to the home carousel. */
    fun showAddedTopicsFromPrompt(activity: FlipboardActivity, topics: Set<TopicInfo>, toHome: Boolean) {
        activity.messenger.showSuccess(topics.joinToString { it.title })
    }
}
