/*
 * Drives the user-facing flows for editing, deleting and hiding content on a board-backed Section.
 * Each flow is a sheet or dialog whose buttons start a server request through the flap client.
 * Requests subscribe on an IO scheduler and mostly observe on the main thread, where handlers log
 * edit events, post SectionUpdatedEvent or SectionRemovedEvent on User.eventBus, and show
 * messages. Editing runs in a fixed order: fetch fresh board info behind a loading dialog, open a
 * text dialog seeded from it, then send the update with the fetched version. Deleting unfavorites
 * a favorited board first, and removeRelatedBoards runs the same unfavorite-then-delete chain in
 * bulk for boards rooted at a topic.
 */
package flipboard.gui.board

import android.text.InputType
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import dialogs.SavingImageDialog
import dialogs.TextEditDialog
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.ConfirmDialog
import flipboard.gui.ToastUtil
import flipboard.gui.section.LessLikeThisOptions
import flipboard.gui.section.SectionSwitcherView
import flipboard.io.FavoritesChange
import flipboard.io.SectionRequests
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRemovedEvent
import flipboard.service.SectionUpdatedEvent
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import io.reactivex.rxjava3.core.Observable
import resources.R
import app.ui.ActionSheet
import util.bindToActivity
import util.DisplayUtils
import util.StringFormatter
import util.ViewUtils
import validation.TextValidator

/**
 * Static helpers for section edit ops.
 */
object SectionEditor {

    /**
     * Sends both fields every time: the caller passes the edited value for one and the current
     * value from tocSection for the other, plus tocSection.version from the freshly loaded board
     * info. Cancelling the progress dialog only dismisses it; the request keeps running. Success
     * and failure handlers run on the main thread, and doFinally dismisses the dialog for either
     * outcome.
     */
    private fun updateBoardTitleDescription(activity: FlipboardActivity, section: Section, tocSection: TocSection, title: String?, description: String?, navMethod: MethodEventData, navFrom: String) {
        val editBoardDialog = SavingImageDialog()
        editBoardDialog.setMessageResId(R.string.updating_board)
        editBoardDialog.setCallbacks(object : DialogCallback() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        editBoardDialog.show(activity, "updating_board")

        val request = FlipboardManager.instance.flapClient.client.updateBoard(tocSection.boardId, title, description, tocSection.version)
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request))
                .doOnNext { onBoardUpdateSuccess(section, navMethod, navFrom, activity, it) }
                .doOnError { onBoardUpdateError(section, navMethod, navFrom, activity, it) }
                .doFinally { dismissProgressIfAlive(activity, editBoardDialog) }
                .subscribe(EditionChangedEvent())
    }

    /**
     * Logs the edit with result 1 and posts a SectionUpdatedEvent for the current user. It then
     * shows a success message and asks FeedItemHandler to refresh the section.
     */
    private fun onBoardUpdateSuccess(section: Section, navMethod: MethodEventData, navFrom: String, activity: FlipboardActivity, response: BoardsResponse) {
        MagazineActions.logEditEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 1)
        User.eventBus.post(SectionUpdatedEvent(FlipboardManager.instance.user, section))
        activity.messenger.showSuccess(activity.getString(R.string.board_updated))
        FeedItemHandler.refreshSection(section, true, false)
    }

    /**
     * Mirrors onBoardUpdateSuccess, but logs result 0 and shows the failure message; the throwable
     * is not inspected.
     */
    private fun onBoardUpdateError(section: Section, navMethod: MethodEventData, navFrom: String, activity: FlipboardActivity, throwable: Throwable) {
        // logs the edit event
        MagazineActions.logEditEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 0)
        activity.messenger.showError(activity.getString(R.string.board_update_failed))
    }

    /**
     * Dismisses only while the activity is resumed; otherwise the call does nothing. The same rule
     * is repeated in dismissLoadingIfAlive and dismissEditBoardIfAlive.
     */
    private fun dismissProgressIfAlive(activity: FlipboardActivity, progress: SavingImageDialog) {
        if (activity.isResumed) {
            progress.dismiss()
        }
    }

    /**
     * Configures and shows the editor only while the activity is resumed; if board info arrives
     * after the activity paused, no editor appears. OK checks the field: valid text starts the
     * update and closes the dialog, invalid text shakes the field and keeps the dialog open, and a
     * null EditText makes OK do nothing. Dismissal by any route hides the soft keyboard.
     */
    private fun showEditDialog(editDialog: TextEditDialog, activity: FlipboardActivity, section: Section, tocSection: TocSection, isTitle: Boolean, navMethod: MethodEventData, navFrom: String) {
        if (activity.isResumed) {
            editDialog.setTitleResId(if (isTitle) R.string.edit_title_dialog_title else R.string.edit_description_dialog_title)
            editDialog.setCancelOnTouchOutside(false)
            editDialog.setPositiveButton(R.string.ok_button)
            editDialog.setNegativeButton(R.string.cancel_button)
            editDialog.setCallbacks(object : DialogCallback() {

                override fun onPositiveClicked(dialog: DialogFragment) {
                    val useThisEdit = editDialog.getEditText()
                    if (useThisEdit != null) {
                        if (useThisEdit.isValid()) {
                            // A title edit keeps the board's current description, and a
                            // description edit keeps its current title, both as loaded into
                            // tocSection.
                            if (isTitle) {
                                updateBoardTitleDescription(activity, section, tocSection, useThisEdit.text.toString(), tocSection.description, navMethod, navFrom)
                            } else {
                                updateBoardTitleDescription(activity, section, tocSection, tocSection.title, useThisEdit.text.toString(), navMethod, navFrom)
                            }
                            dialog.dismiss()
                        } else {
                            DisplayUtils.createShakeAnimator(useThisEdit).start()
                        }
                    }
                }

                override fun onNegativeClicked(dialog: DialogFragment) {
                    dialog.dismiss()
                }

                override fun onDismiss(dialog: DialogFragment) {
                    DisplayUtils.hideSoftKeyboard(activity)
                }
            })
            editDialog.show(activity, "edit_dialog")
        }
    }

    /**
     * Builds an action sheet with four actions: edit title, edit description, edit sources in a
     * SectionSwitcherView, and delete. The delete action carries a subtitle with the section's
     * display title and is drawn in the theme's negativeColor. Both edit actions go through
     * showEditBoardDialog, which reloads board info first. The options-shown event is logged as
     * soon as the sheet is shown, not when an action is picked.
     */
    fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        val editTitle = activity.getString(R.string.magazine_editing_edit_title)
        sheet.addAction(editTitle) {
            showEditBoardDialog(activity, section, true, navMethod, navFrom)
        }
        val editDescription = activity.getString(MagazineActions.titleEditDescription)
        sheet.addAction(editDescription) {
            showEditBoardDialog(activity, section, false, navMethod, navFrom)
        }
        val editSources = activity.getString(R.string.action_sheet_edit_sources)
        sheet.addAction(editSources) {
            SectionSwitcherView(activity, section, navFrom = navFrom).show()
        }
        val deleteSection = activity.getString(R.string.action_sheet_delete_section)
        sheet.addAction(
                deleteSection,
                StringFormatter.format(activity.getString(R.string.delete_section_subtitle_format), section.displayTitle),
                titleColor = ViewUtils.getAttrColor(activity, R.attr.negativeColor)) {
            // Uses the default onFavoritesChanged, which ignores the favorites change.
            showDeleteBoardDialog(section, activity, section.boardId, navMethod, navFrom)
        }
        sheet.show()

        // Log action menu event
        SubsectionOptions.logSectionOptionsShown(section, navFrom, section.tocSection.subsections)

    }

    /**
     * Fetches all boards from the client and keeps those whose root topic matches topicSection. It
     * then unfavorites the user's favorites for that topic and deletes the kept boards in one
     * request. The steps run in sequence through flatMap on the IO scheduler; only the delete
     * response is observed on the main thread.
     */
    fun removeRelatedBoards(topicSection: Section, navFrom: String) {
        val request = FlipboardManager.instance.flapClient.client.allBoards
        ViewUtils.subscribeOnIo(request)
        .flatMap { filterRelatedBoards(topicSection, navFrom, it) }
        .flatMap { deleteRelatedBoards(it) }
        .subscribe(EditionChangedEvent())
    }

    /**
     * A board matches when its rootTopic remote id is non-null and Section.isSameRemoteId accepts
     * it against the topic's remoteId; boards without a root topic are dropped. For example,
     * boards with root topics A, B and none, filtered for topic A, leave only the first. When
     * there are favorites to remove, the matched list is emitted after the removal succeeds;
     * otherwise it is emitted at once.
     */
    private fun filterRelatedBoards(topicSection: Section, navFrom: String, response: BoardsResponse): Observable<List<TocSection>> {
        val sectionList = response.results
        val relatedBoardsToDelete = sectionList.filterTo(mutableListOf()) {
            val rootTopicId = it.rootTopic?.remoteid
            rootTopicId?.let { Section.isSameRemoteId(it, topicSection.remoteId) } ?: false
        }

        val sectionRequests = SectionRequests
        val allSectionsUserCreated = sectionRequests.getFavoritesForTopic(topicSection.remoteId)
        return if (allSectionsUserCreated.isNotEmpty()) {
            val request = sectionRequests.removeFavorites(allSectionsUserCreated, navFrom)
            ViewUtils.subscribeOnIo(request)
                    .map { passThroughBoards(relatedBoardsToDelete, it)}
        } else {
            // There aren't any related boards to unfavorite, Transform to the next thing using an
            // observable so that the transformation matches the chain above
            Observable.just(relatedBoardsToDelete)
        }
    }

    /**
     * Discards the FavoritesChange and returns the boards matched before the unfavorite request,
     * so the chain continues with the delete step.
     */
    private fun passThroughBoards(relatedBoardsToDelete: MutableList<TocSection>, change: FavoritesChange): List<TocSection> {
        return relatedBoardsToDelete
    }

    /**
     * Null board ids are skipped, so the request may carry fewer ids than the list has entries. An
     * empty list yields Observable.empty(), which completes with no delete request and no removal
     * events.
     */
    private fun deleteRelatedBoards(list: List<TocSection>): Observable<FlipboardBaseResponse> {
        if (list.isNotEmpty()) {
            val client = FlipboardManager.instance.flapClient.client
            val relatedBoardIds = mutableListOf<String>()
            list.forEach {
                it.boardId?.let { relatedBoardIds.add(it) }
            }
            val request = client.deleteBoards(relatedBoardIds)
            return ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request))
                    .doOnNext { onRelatedBoardsDeleted(list, it) }
        } else {
            return Observable.empty()
        }
    }

    /**
     * On a successful response, posts a removal event for every board in the list, looking each
     * one up by remoteid among the user's sections. A response without success posts nothing and
     * shows no message.
     */
    private fun onRelatedBoardsDeleted(list: List<TocSection>, response: FlipboardBaseResponse) {
        if (response.success) {
            // notify observers of each deleted board
            for (section in list) {
                User.eventBus.post(SectionRemovedEvent(FlipboardManager.instance.user, FlipboardManager.instance.user.getSectionById(section.remoteid)))
            }
        }
    }

    /**
     * Deletes a single board by id. The result handlers run on the main thread, and doFinally
     * dismisses the loading dialog whether the request finishes or fails.
     */
    private fun deleteBoardRequest(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: SavingImageDialog) {
        val request = FlipboardManager.instance.flapClient.client.deleteBoards(listOf(boardId))
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request))
                .doOnNext { onBoardDeletedResponse(section, activity, it) }
                .doOnError { onDeleteBoardError(activity, it) }
                .doFinally { dismissLoadingIfAlive(activity, loadingDialog) }
                .subscribe(EditionChangedEvent())
    }

    private fun dismissLoadingIfAlive(activity: FlipboardActivity, loadingDialog: SavingImageDialog) {
        if (activity.isResumed) {
            loadingDialog.dismiss()
        }
    }

    /**
     * A response without success shows the same delete error as a thrown error, while success
     * posts SectionRemovedEvent for this section.
     */
    private fun onBoardDeletedResponse(section: Section, activity: FlipboardActivity, delta: FlipboardBaseResponse) {
        if (delta.success) {
            User.eventBus.post(SectionRemovedEvent(FlipboardManager.instance.user, section))
        } else {
            MagazineActions.showDeleteError(activity)
        }

    }

    private fun onDeleteBoardError(activity: FlipboardActivity, throwable: Throwable) {
        MagazineActions.showDeleteError(activity)
    }

    /**
     * Shows a modal to the user asking for confirmation to delete and then deletes the board on the
     * server.
     */
    fun showDeleteBoardDialog(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: MethodEventData, navFrom: String, onFavoritesChanged: ((addedBoards: List<Section>, removedBoards: List<Section>) -> Unit) = { _, _ -> }) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(R.string.delete_board_title))
        dialog.setMessage(StringFormatter.format(activity.getString(R.string.delete_board_message_format), section.displayTitle))
        dialog.setPositiveButton(R.string.delete_button)
        dialog.setNegativeButton(R.string.cancel_button)
        // On Delete, a loading dialog appears and the flow branches. A favorited board is first
        // unfavorited under the "profile" source, and the delete request is sent only after that
        // succeeds. The edit event is logged only on this favorited path: 1 once the unfavorite
        // succeeds, before the delete result is known, and 0 when it fails. A non-favorited board
        // is deleted without logging. onFavoritesChanged receives the added and removed lists from
        // the unfavorite result.
        dialog.setCallbacks(object : DialogCallback() {
            override fun onPositiveClicked(dialog: DialogFragment) {
                super.onPositiveClicked(dialog)
                val loadingDialog = SavingImageDialog()
                loadingDialog.setMessageResId(R.string.loading)
                loadingDialog.show(activity, "delete_board_loading")
                val sectionRequests = SectionRequests
                // a favorited board is removed from the favorites before it is deleted
                if (sectionRequests.isFavorite(section)) {
                    ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(sectionRequests.removeFavorite(section, "profile")))
                    .bindToActivity(activity)
                    .doOnError {
                        MagazineActions.logEditEvent(section, EventDataType.delete, navMethod, navFrom, 0)
                        MagazineActions.showDeleteError(activity)
                        dismissLoadingIfAlive(activity, loadingDialog)
                    }
                    .doOnNext {
                        val addedBoards = it.added
                        val removedBoards = it.removed

                        MagazineActions.logEditEvent(section, EventDataType.delete, navMethod, navFrom, 1)
                        // deleteBoardRequest takes over the loading dialog and dismisses it when
                        // the delete finishes.
                        deleteBoardRequest(boardId, activity, section, loadingDialog)
                        onFavoritesChanged(addedBoards, removedBoards)
                    }
                    .subscribe(EditionChangedEvent())
                } else {
                    deleteBoardRequest(boardId, activity, section, loadingDialog)
                }
            }

        })
        dialog.show(activity, "delete_board")
    }

    /**
     * Shows a modal to allow the user to edit either the title or description of the board and edits
     * the board on the server.
     */
    fun showEditBoardDialog(activity: FlipboardActivity, section: Section, isTitle: Boolean, navMethod: MethodEventData, navFrom: String) {
        // doFinally dismisses this loading dialog whether the info loads or fails. A load failure
        // shows the same update-failed message as a failed save.
        val editBoardDialog = SavingImageDialog()
        // Load the latest board info before showing the edit dialog.
        editBoardDialog.setMessageResId(R.string.loading)
        editBoardDialog.show(activity, "edit_board")
        val request = FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
        ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(request))
                .doOnNext { onEditBoardInfoLoaded(activity, section, isTitle, navMethod, navFrom, it) }
                .doOnError { onEditBoardError(activity, it) }
                .doFinally { dismissEditBoardIfAlive(activity, editBoardDialog) }
                .subscribe(EditionChangedEvent())
    }

    /**
     * Only the first board in the response is used. An empty result makes first() throw inside
     * doOnNext, which RxJava turns into an error that reaches onEditBoardError.
     */
    private fun onEditBoardInfoLoaded(activity: FlipboardActivity, section: Section, isTitle: Boolean,
            navMethod: MethodEventData, navFrom: String, response: BoardsResponse) {
        val tocSection = response.results.first()
        val editDialog = TextEditDialog()
        if (isTitle) {
            // Titles are single-line, capitalized per word, shown without suggestions, and capped
            // at 140 characters.
            editDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            editDialog.setMaxLength(140)
            editDialog.setSingleLine(true)
            editDialog.setInitialText(tocSection.title)
            // Accepts only non-empty text shorter than 140 characters. For example, an empty title
            // fails, and showEditDialog shakes the field instead of saving.
            editDialog.getValidators().add(object : TextValidator("") {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    return !isEmpty && text.length < 140
                }
            })
        } else {
            // Descriptions get no validator here and show up to 8 lines.
            editDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            editDialog.setMaxLines(8)
            editDialog.setInitialText(tocSection.description)
        }
        showEditDialog(editDialog, activity, section, tocSection, isTitle, navMethod, navFrom)
    }

    private fun onEditBoardError(activity: FlipboardActivity, e: Throwable) {
        activity.messenger.showError(activity.getString(R.string.board_update_failed))
    }

    private fun dismissEditBoardIfAlive(activity: FlipboardActivity, editBoardDialog: SavingImageDialog) {
        if (activity.isResumed) {
            editBoardDialog.dismiss()
        }
    }

    /**
     * Offers one action that hides a franchise from the board, with the item's reason text as a
     * header when the feed item has a reason and the text is not blank. Picking the action shows a
     * confirmation, and only its OK button starts the request. The request loads the board info to
     * get its version, calls removeFeature, and then removes the feed item from the user on the
     * main thread. Any failure shows a toast.
     */
    fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, feedItem: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
        val sheet = ActionSheet.create(activity)
        if (feedItem.hasReason()) {
            LessLikeThisOptions.getReasonText(activity, feedItem, section, "franchise_opt_out")?.let { reason ->
                if (!reason.isBlank()) {
                    sheet.addHeader(reason)
                }
            }
        }
        val removeTopic = StringFormatter.format(activity.resources.getString(R.string.hide_franchise_format), franchiseTitle)

        sheet.addAction(removeTopic) {
            // Hide feature
            val dialog = activity.resources.getString(R.string.franchise_hidden_success_title)
            val body = StringFormatter.format(activity.resources.getString(R.string.franchise_hidden_success_message_format), franchiseTitle, section.displayTitle)
            val confirm = ConfirmDialog.create(activity, dialog, body)
            confirm.setPositiveButton(R.string.ok_button) {
                val request = FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
                val removeRequest = ViewUtils.subscribeOnIo(request)
                        .flatMap { loadSectionWithFeature(section, featureSectionLink, it) }
                ViewUtils.observeOnMain(removeRequest)
                    .doOnNext { removeFeatureItem(feedItem, it) }
                    .doOnError { showHideError(activity, it) }
                    .subscribe(EditionChangedEvent())
            }
            confirm.setNegativeButton(R.string.dismiss_button)
            confirm.show()
        }

        sheet.show()
    }

    /**
     * The version comes from the first board in the response and falls back to 0 when there are no
     * results, so an empty lookup still sends removeFeature. The call is returned unsubscribed;
     * flatMap subscribes to it on the thread where the board info arrived, which follows the
     * upstream subscribeOnIo.
     */
    private fun loadSectionWithFeature(section: Section, featureSectionLink: FeedSectionLink, response: BoardsResponse) : Observable<BoardsResponse> {
        val tocSection = response.results.firstOrNull()
        var version = 0
        if (tocSection != null) {
            val sectionInfo = tocSection
            version = sectionInfo.version
        }

        return FlipboardManager.instance.flapClient.client.removeFeature(section.boardId, featureSectionLink.remoteid, version)
    }

    /**
     * The response is not read; the removal goes through the current user object.
     */
    private fun removeFeatureItem(feedItem: FeedItem, response: BoardsResponse) {
        FlipboardManager.instance.user.removeItem(feedItem)
    }

    /**
     * Uses a toast rather than activity.messenger, unlike the edit and update failures elsewhere
     * in this object.
     */
    private fun showHideError(activity: FlipboardActivity, e: Throwable) {
        ToastUtil(activity).showError(activity.getString(R.string.hide_franchise_failed))
    }
}
