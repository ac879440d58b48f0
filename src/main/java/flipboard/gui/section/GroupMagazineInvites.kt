/*
 * Runs the group magazine flows: linking a topic board to a magazine, showing and accepting
 * contributor invites, sharing an invite link, and removing the current user as a contributor. An
 * invite goes from handleInvite to the private showInviteDialog, then through loginBeforeAccepting
 * if needed, then to acceptInvite, whose Boolean callback dismisses the UI and shows a toast. A
 * successful accept stores the section's remote id in a JSON list in preferences.
 * showPromptIfListed later shows a one-time snackbar for that section and drops the id. Network
 * work runs as Rx streams subscribed with EditionChangedEvent.
 */
package flipboard.gui.section

import android.app.PendingIntent
import android.content.Intent
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ConfirmDialog
import flipboard.gui.InviteView
import flipboard.gui.ToastUtil
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SheetAdapter
import flipboard.io.SectionRequests
import flipboard.model.Invite
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.AppPreferences
import flipboard.service.BoardAction
import flipboard.service.FeedItemHandler
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import com.flipboard.bottomsheet.OnSheetDismissedListener
import json.JsonSerializationWrapper
import json.TypeToken
import app.resources.StringRes
import io.reactivex.rxjava3.schedulers.Schedulers
import events.EditionChangedEvent
import app.ui.LoginUtil
import app.ui.SnackbarHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import util.DisplayUtils
import util.Observer
import util.StringFormatter
import util.ViewUtils
import io.reactivex.rxjava3.core.Observable

/**
 * Holds no fields of its own; the only lasting state is the prompt list kept in preferences.
 */
object GroupMagazineInvites {

fun openBoardForTopic(
    activity: FlipboardActivity,
    magazineSection: Section,
    rootTopicId: String,
    boardId: String?
) {
    // Fetches the user's boards and reuses the first one whose root topic id equals rootTopicId.
    // If none matches, it finds a board through searchBoards and then sets it up before
    // associating it.
    ViewUtils.applySchedulers(FlipboardManager.instance.flapService.boardsObservable())
        .flatMap {
            // find returns the first match or null, so duplicate boards for one topic resolve to
            // the earliest in results.
            val board = it.results.find { section ->
                section.rootTopic?.remoteid == rootTopicId
            }

            val findBoard = if (board != null) {
                val section = Section(board)
                associateBoard(section, magazineSection, rootTopicId)
            } else {
                // This branch posts BoardAction, logs usage, saves and then associates. Any error
                // from the search reaches doOnError and is logged as a failure with count 0.
                ViewUtils.toObservable(
                    FlipboardManager.instance.flapService.boardApi.searchBoards(
                        boardId,
                        rootTopicId,
                        listOf(rootTopicId)
                    )
                        .map { response ->
                            val boardToAdd = response.results.first()
                            Section(boardToAdd)
                        }
                )
                    .flatMap { section ->
                        User2.eventBus.post(
                            BoardAction(
                                FlipboardManager.instance.currentUser,
                                section.remoteId
                            )
                        )

                        MagazineActions.submitMagazineUsage(
                            "topical_board",
                            1,
                            "home_carousel",
                            section.tocSection
                        )
                        // The save is a separate subscription, so the association below does not
                        // wait for it to finish.
                        SectionRequests.saveSection(section, "board_creation")
                            .subscribe(EditionChangedEvent())
                        associateBoard(section, magazineSection, rootTopicId)
                    }
                    .doOnError {
                        MagazineActions.submitMagazineUsageFailure(
                            "topical_board",
                            0,
                            "home_carousel"
                        )
                    }
            }

            // Both branches yield the Observable<Int> from associateBoard, which emits 1 or 0
            // instead of failing.
            findBoard
        }
        .doOnComplete {
            // Runs only when the stream completes. Because associateBoard turns errors into 0, the
            // magazine still opens after a failed association, but not after a failed search.
            MagazineActions.openSectionMagazine(
                activity,
                magazineSection,
                rootTopicId,
                "magazine_create"
            )
        }
        .subscribe(EditionChangedEvent())
}

private val PREF_PROMPT_LIST = "group_magazine_prompt_list"

// Remote ids of sections for which the group magazine prompt is still pending.
private val promptList: MutableList<String>
    get() {
        // Reads and parses on every access and returns a new list, so changes only last once
        // savePromptList writes them back. A null or blank value gives an empty list.
        val json = ViewUtils.getStringPref(AppPreferences.getGlobalPrefs(), PREF_PROMPT_LIST)
        return if (json.isNullOrBlank()) {
            mutableListOf()
        } else {
            JsonSerializationWrapper.fromJson(json, object : TypeToken<MutableList<String>>() {})
        }
    }

private fun savePromptList(list: MutableList<String>) {
    // Stores the whole list as one JSON string, replacing the previous value.
    FlipboardManager.instance.preferences.edit().putString(PREF_PROMPT_LIST, JsonSerializationWrapper.toJson(list)).apply()
}

fun removeFromPromptList(remoteId: String) {
    val list = promptList
    // MutableList.remove drops only the first match. For example, ["a","a"] becomes ["a"].
    list.remove(remoteId)
    savePromptList(list)
}

private fun addToPromptList(remoteId: String) {
    val list = promptList
    // Duplicates are not checked. Accepting twice for id "a" gives ["a","a"].
    list.add(remoteId)
    savePromptList(list)
}

private fun showInviteToast(activity: FlipboardActivity) {
    // Waits 1000 ms before showing the snackbar; new users get a different message.
    FlipboardManager.instance.postDelayed(1000) {
        val res =
            if (FlipboardManager.instance.isNewUser) StringRes.invite_accepted_new_user_message else StringRes.invite_accepted_message
        SnackbarHelper.show(activity.bottomSheet, activity, res, 0)
    }
}

private fun showInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Public magazines get a confirm dialog with accept and decline. Other sections show an
    // InviteView in the bottom sheet.
    if (section.isPublicMagazine) {
        val dialog = ConfirmDialog.create(
            activity,
            activity.getString(StringRes.accept_invite_dialog_title),
            StringFormatter.format(
                activity.getString(StringRes.accept_invite_dialog_message_format),
                invite.authorDisplayName,
                invite.title
            ),
            true, false
        )
        dialog.addAction(StringRes.accept_invite_button) {
            if (LoginUtil.isLoginRequired()) {
                // Acceptance is deferred until login succeeds; a failed or cancelled login never
                // accepts.
                loginBeforeAccepting(activity, section, invite) {
                    acceptInviteWithProgress(activity, section, invite, dialog)
                }
            } else {
                acceptInviteWithProgress(activity, section, invite, dialog)
            }
        }
        dialog.addNegativeAction(StringRes.decline_invite_button)
        dialog.show()
    } else {
        // Set inside the bind callback before dismissSheet is called, so the dismiss listener
        // below sees the final choice.
        var accepted = false
        val view = InviteView(activity)
        view.bind(section, invite) { hasAccepted: Boolean ->
            accepted = hasAccepted
            activity.bottomSheet.dismissSheet()

            if (hasAccepted) {
                addToPromptList(section.remoteId)
                showInviteToast(activity)
            }
        }

        val sheet = activity.bottomSheet
        sheet.setPeekSheetTranslation(DisplayUtils.peekSheetTranslation())
        sheet.showWithSheetView(view, SheetAdapter())
        sheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                if (!accepted) {
                    // Any dismissal without accepting, including "not now" or a swipe away,
                    // restarts LaunchActivity in a cleared task.
                    val intent = LaunchActivity.createIntent(sheet.context, "group_magazine_not_now")
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    activity.startActivity(intent)
                }
                // The listener removes itself, so it acts on this one dismissal only.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

/** Shares a link that invites people to contribute to the group magazine [section]. */
fun showInviteDialog(activity: FlipboardActivity, section: Section) {
    FlipboardManager.instance.apiClient.createSectionLink(activity, section.remoteId, section.displayTitle, section.imageUrl, true, section.meta.rootTopic)
        .doOnNext { (url, text) ->
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, section.displayTitle)
                .putExtra(Intent.EXTRA_TEXT, "$text $url")
            // the app that the reader picks is told to InviteBroadcastReceiver
            val chosen = PendingIntent.getBroadcast(activity, 0, Intent(activity, InviteBroadcastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // The chooser's IntentSender is what reports the picked target to the receiver;
            // FLAG_MUTABLE lets the system add the chosen component to that broadcast.
            activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.invite_contributors), chosen.intentSender))
        }
        .subscribe(EditionChangedEvent())
}

fun showPromptIfListed(activity: FlipboardActivity, section: Section) {
    val list = promptList
    // Only sections accepted through this class are in the list, so the snackbar appears once per
    // accepted invite.
    if (list.contains(section.remoteId)) {
        SnackbarHelper.showWithAction(
            activity.bottomSheet,
            activity,
            StringRes.group_magazine_prompt_message,
            StringRes.group_magazine_prompt_action
        ) {
            MagazineActions.openTocSection(activity, section)
            MagazineActions.logMagazineView(section)
        }
        // The id is removed whether or not the user taps the action.
        list.remove(section.remoteId)
        savePromptList(list)
    }
}

fun loginBeforeAccepting(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    performActionAfterLogin: () -> Unit
) {
    val dialogFragment = AlertDialogFragment()
    dialogFragment.setTitleRes(StringRes.invite_login_title)
    dialogFragment.setMessage(
        StringFormatter.format(
            activity.getString(StringRes.invite_login_message_format),
            invite.title
        )
    )
    dialogFragment.setPositiveRes(StringRes.invite_login_button)
    dialogFragment.setNegativeRes(StringRes.cancel_button)
    dialogFragment.setCallback(object : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            // Opens login with request code 10026. performActionAfterLogin runs only when the
            // login result is successful.
            AccountLoginActivity.start(
                activity,
                "invite",
                finishOnCancel = false,
                requestCode = 10026
            ) { loginResult ->
                if (loginResult.isSuccessful()) {
                    performActionAfterLogin()
                }
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            // Cancelling closes the activity only when the section has no items; otherwise the
            // user stays on it.
            if (!section.hasItems()) {
                activity.finish()
            }
        }
    })
    dialogFragment.show(activity.supportFragmentManager, "create_for_invite")
}

fun confirmRemoveContributor(activity: FlipboardActivity, section: Section) {
    var sectionId = section.remoteId
    // Magazines of the current user are looked up by their "auth/" prefixed id.
    if (!sectionId.startsWith("auth/")) {
        // Example: "abc" becomes "auth/abc", while "auth/abc" is left as it is.
        sectionId = "auth/$sectionId"
    }
    // Returns without a dialog if the magazine, its target or the current user's contributor entry
    // is missing.
    val currentMagazine = FlipboardManager.instance.currentUser.findMagazine(sectionId) ?: return
    val target = currentMagazine.magazineTarget ?: return
    val contributor = section.contributors?.find { it.userid == FlipboardManager.instance.currentUser.userId } ?: return
    val dialogFragment = AlertDialogFragment()
    dialogFragment.setTitleRes(StringRes.remove_contributor_title)
    val message = String.format(activity.getString(StringRes.remove_contributors_alert_message_format), section.displayTitle)
    dialogFragment.setMessage(message)
    dialogFragment.setPositiveRes(StringRes.remove_contributor_button)
    dialogFragment.setNegativeRes(StringRes.cancel_button)
    dialogFragment.setCallback(object : DialogCallback() {
        override fun onPositive(dialog: DialogFragment) {
            section.removeContributorFromMagazine(target, contributor, object : FlapService.ResponseCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.currentUser.refreshSections()
                    // If the magazine is still visible after the refresh, its feed is reloaded.
                    // Otherwise the activity closes, but only if it is still resumed.
                    if (currentMagazine.isMagazineVisible) {
                        FeedItemHandler.refreshSection(section, false, false)
                    } else if (activity.isResumed) {
                        FlipboardManager.instance.runOnMainThread { activity.finish() }
                    }
                }

                override fun onFailure(errorMsg: String?) {
                    // Failures show a toast only on a resumed activity.
                    if (activity.isResumed) {
                        ToastUtil.showToast(activity, activity.getString(StringRes.remove_contributor_error))
                    }
                }
            })
        }
    })

    dialogFragment.show(activity, "remove_self_from_contributors")
}

fun handleInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Invites that arrive while the activity is not resumed are ignored.
    if (!activity.isResumed) return

    if (!FlipboardManager.instance.currentUser.isSignedIn()) {
        // A signed-out user is sent to the "invite" intent with extra_show_invite_dialog set, and
        // this activity finishes. The smartlink first-launch message is also turned off.
        FlipboardManager.instance.preferences.edit().putBoolean("show_firstlaunch_smartlink_message",
            false).apply()
        val intent = IntentFactory.create(activity, "invite")
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        showInviteDialog(activity, section, invite)
    }
}

fun acceptInvite(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    callback: ((Boolean) -> Unit)?
) {
    // The usage event is submitted before the request, so it is logged even when accepting fails.
    UsageEvent.create(
        UsageEvent.EventAction.accept_contributor_invite,
        UsageEvent.EventCategory.general
    )
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    FlipboardManager.instance.flapService.boardApi.acceptInvite(
        invite.magazineTarget,
        invite.inviteToken
    )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext {
            if (FlipboardManager.instance.isLoggedIn) {
                FlipboardManager.instance.logout()
                FlipboardManager.instance.currentUser.clearAll()
            }

            // After the refresh, callback(true) fires at once if the section has items. Otherwise
            // it fires after the next refresh ends.
            FlipboardManager.instance.currentUser.refreshSections()
            if (section.anyItemMatches()) {
                callback?.invoke(true)
            } else {
                // The observer is added before refreshSection starts, so the end message cannot be
                // missed. It removes itself on the first end message.
                section.addObserver(object : Observer<Section, Section.SectionUpdate, Any?> {
                    override fun update(
                        observable: Section,
                        msg: Section.SectionUpdate,
                        arg: Any?
                    ) {
                        if (msg.isEndMessage) {
                            observable.removeObserver(this)
                            FlipboardManager.instance.runOnMainThread {
                                callback?.invoke(true)
                            }
                        }
                    }
                })
                FeedItemHandler.refreshSection(section, true, false)
            }
        }
        .doOnNext {
            // Only a newly created result is saved. The first returned toc section is saved as a
            // favorite.
            it.results?.firstOrNull()?.let { tocSection ->
                if (it.created) {
                    val section = Section(tocSection)
                    MagazineActions.handleFavoriteLoad(
                        SectionRequests.saveSection(
                            section,
                            "toc"
                        ),
                        activity,
                        "toc",
                        section,
                        UsageEvent.EventDataType.group_magazine_invite_accept,
                        UsageEvent.MethodEventData.group_magazine_invite_accept,
                        "group_magazine_invite_accept",
                        false
                    )
                }
            }
        }
        .doOnError {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(StringRes.accept_invite_error_title)
            dialog.setMessageRes(StringRes.accept_invite_error_message)
            dialog.setPositiveRes(StringRes.ok_button)
            dialog.setCallback(object : DialogCallback() {
                // The callback gets false only from onCancel of the error dialog.
                override fun onCancel(dialog: DialogFragment?) {
                    callback?.invoke(false)
                }
            })
            dialog.show(activity.supportFragmentManager, "accept_invite")
        }.subscribe(EditionChangedEvent())
}

private fun acceptInviteWithProgress(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    dialog: ConfirmDialog
) {
    // Replaces the dialog's text with a progress message while the request runs.
    dialog.setMessage(activity.resources.getString(StringRes.accepting_invite_message))
    acceptInvite(activity, section, invite) { result ->
        dialog.dismiss()
        if (result) {
            // On success, the prompt list entry makes showPromptIfListed show a snackbar for this
            // section later.
            addToPromptList(section.remoteId)
            showInviteToast(activity)
        }
    }
}

private fun associateBoard(
    smartMagazine: Section,
    magazineSection: Section,
    rootTopicId: String
): Observable<Int> {
    // Sends the magazine's remote id with the board's toc version to updateBoard.
    return ViewUtils.applySchedulers(
        FlipboardManager.instance.flapService.boardApi.updateBoard(
            smartMagazine.boardId,
            listOf(magazineSection.remoteId),
            smartMagazine.tocSection.version
        )
    ).map {
        // Success maps to 1 and any error to 0, so this stream emits once instead of erroring. The
        // value is then logged as the success field.
        1
    }.onErrorReturn {
        0
    }.doOnNext {
        val event = UsageEvent.create(UsageEvent.EventAction.associate_board,
            UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.type,
            if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag
            else UsageEvent.EventDataType.public_mag)
            .set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
            .set(UsageEvent.CommonEventData.target_id, rootTopicId)
            .set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
            .set(UsageEvent.CommonEventData.success, it)
            .submit()
    }
}
}
