/*
 * Builds the magazine and board action sheets and dialogs, runs the network edits they start, and
 * records a usage event for each outcome. showMagazineMenu, showSectionMenu and showSectionOptions
 * fill an ActionSheet whose tap handlers open the edit, privacy, reset-cover, delete and home
 * dialogs. Those handlers call the Flap client, SectionRequests or the user's magazine store, then
 * report success as 1 or failure as 0 through logEditEvent. Rx chains subscribe on io and observe
 * on main, so their callbacks can touch dialogs and toasts. The state they share is
 * FlipboardManager.instance and its user, and Magazine objects are changed in place when edits are
 * sent or saved.
 */
package flipboard.gui.board

import android.text.InputType
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import dialog.EditTextDialog
import dialogs.SavingImageDialog
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.ToastUtil
import flipboard.gui.section.SectionLinkRouter
import flipboard.io.SectionRequests
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FavoritesFullException
import flipboard.service.FeedItemHandler
import flipboard.service.FlapService as Flap
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import app.resources.BoolResources
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import events.EditionChangedEvent
import reactive.Optional
import util.format
import util.getThemeColor
import util.hideSoftKeyboard
import util.observeOnMain
import util.skew
import util.subscribeOnIo
import app.usage.UsageTracker2
import app.ui.ActionSheet
import app.ui.Logger
import util.MagazineUtils
import util.SectionRules
import app.ui.SocialActions
import util.bindTo
import validation.Observer
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

object MagazineActions {
@JvmField
val log: Logger = MagazineUtils.log

/**
 * Looks up the user's boards and returns the first TocSection that holds a magazine whose remote
 * id matches, using Section.remoteIdsMatch rather than plain string equality. It never emits an
 * error: a failed request becomes an empty Optional, just like a list with no match. Callers
 * therefore treat "no board" and "request failed" the same way.
 */
fun fetchBoardForRemoteId(remoteId: String): Observable<Optional<TocSection>> {
    val api = FlipboardManager.instance.flap
    return api.getBoards()
            .subscribeOnIo()
            .observeOnMain()
            .map { response ->
                val magazine = response.results.find { tocSection: TocSection ->
                    tocSection.magazines.any { Section.remoteIdsMatch(remoteId, it.remoteid) }
                }
                Optional(magazine)
            }
            .onErrorReturn { _: Throwable ->
                Optional<TocSection>(null)
            }
}

/**
 * Offers three creation choices that differ only in the MagazineType passed to
 * CreateCustomMagazineActivity.start; the other arguments, including groupId and the literal 1338,
 * are the same for all three.
 */
fun showCreateMagazineMenu(activity: FlipboardActivity, isUserInitiated: Boolean, navFrom: String, groupId: String? = null) {
    val actionSheet = ActionSheet(activity)
    // Locale.ROOT keeps the uppercasing independent of the device language, so for example a
    // Turkish locale does not turn "i" into a dotted capital.
    actionSheet.addHeader(activity.getString(StringRes.make_a_magazine_title).uppercase(Locale.ROOT))
    actionSheet.addActionRes(StringRes.create_magazine_option_title, StringRes.create_magazine_option_description) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Magazine, isUserInitiated, navFrom, 1338, groupId = groupId)
    }
    actionSheet.addActionRes(StringRes.create_group_magazine_option_title, StringRes.create_group_magazine_option_description) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, isUserInitiated, navFrom, 1338, groupId = groupId)
    }
    actionSheet.addActionRes(StringRes.create_board_option_title, StringRes.create_board_option_description) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, isUserInitiated, navFrom, 1338, groupId = groupId)
    }

    actionSheet.show()
}

/**
 * Opens the board that contains the given section when one is found, and otherwise sends the user
 * to create a board. A network failure also ends in the create-board screen, because
 * fetchBoardForRemoteId maps errors to an empty value.
 */
fun openTocSection(activity: FlipboardActivity, section: Section) {
    fetchBoardForRemoteId(section.remoteId)
            .doOnNext { tocOptionalValue ->
                val tocSection: TocSection? = tocOptionalValue.value
                if (tocSection != null) {
                    SectionLinkRouter.fromTocSection(tocSection).open(activity, "magazine_view")
                } else {
                    ActivityUtil.openCreateBoard(activity, "magazine_view")
                }
            }
            .subscribe(EditionChangedEvent())
}

/**
 * Asks MagazineUtils to reset the cover and logs a change_cover edit event with success 1 or 0.
 * Only the success path shows a toast; a failure is logged and written to logcat but gives the
 * user no visible message.
 */
fun resetMagazineCover(
        flipboardActivity: FlipboardActivity,
        section: Section,
        magazine: Magazine,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
) {
    MagazineUtils.resetCover(magazine, object : Flap.ResponseCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineUtils.log
            if (log.isEnabled()) {
                // The logcat tag is Logger.tag() alone for the main logger and "tag: name" for any
                // other logger, so entries from MagazineUtils.log can be told apart.
                Log.d(if (log === Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(), "successfully reset the cover: $result")
            }
            logEditEvent(section = section, type = UsageEvent.EventDataType.change_cover, navMethod = navMethod, navFrom = navFrom, success = 1)
            ToastUtil.showSuccessToast(flipboardActivity, flipboardActivity.getString(StringRes.changes_saved))
        }
        override fun onFailure(message: String) {
            val log = MagazineUtils.log
            if (log.isEnabled()) {
                Log.d(if (log === Logger.main) Logger.tag() else Logger.tag() + ": " + log.name(), "resetting the magazine cover has failed: $message")
            }
            logEditEvent(section = section, type = UsageEvent.EventDataType.change_cover, navMethod = navMethod, navFrom = navFrom, success = 0)
        }
    })
}


/**
 * Sends a "create" usage event for a magazine. With a null section, the id, title, description
 * length, section_id and target_id are all null. target_id joins the subsection titles with
 * commas, so subsections titled "A" and "B" produce "A,B".
 */
fun submitMagazineUsage(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
    val magazineRemoteId = section?.remoteid
    val magazineTitle = section?.title
    val magazineDescription = section?.description
    val magazineDescriptionLength = magazineDescription?.length

    createUsageEvent(type, success, navFrom, magazineRemoteId, magazineTitle, magazineDescriptionLength)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
            .set(UsageEvent.CommonEventData.target_id, section?.subsections?.joinToString(",") { topic -> topic.title })
            .submit()
}

/**
 * Shares a section through the same email flow as Magazine.openMagazine, but passes the section's
 * author username and isMagazine = false, so no email signature is added.
 */
fun openSectionMagazine(activity: FlipboardActivity, section: Section, magazineAuthor: String?, navFrom: String) {
    openRemoteMagazineDetails(
            activity,
            remoteId = section.remoteId,
            title = section.title,
            imageUrl = section.imageUrl,
            currentUserName = section.authorUsername,
            isMagazine = false,
            magazineAuthor = magazineAuthor,
            navFrom = navFrom
    )
}

/**
 * Shares a magazine by email using its largest available image, no current user name, and
 * isMagazine = true, which adds the email signature.
 */
fun Magazine.openMagazine(activity: FlipboardActivity, magazineAuthor: String?, navFrom: String) {
    openRemoteMagazineDetails(
            activity,
            remoteid,
            title,
            image?.getLargestAvailableUrl(),
            null,
            true,
            magazineAuthor,
            navFrom
    )
}

/**
 * Common entry for both share paths. It needs the user's "flipboard" account and a non-null title,
 * and shows an error toast and stops when either is missing. With a blank magazineAuthor, it first
 * looks up the board that holds remoteId and passes that board's rootTopic remote id in the
 * magazineAuthor slot instead.
 */
private fun openRemoteMagazineDetails(
        activity: FlipboardActivity,
        remoteId: String,
        title: String?,
        imageUrl: String?,
        currentUserName: String?,
        isMagazine: Boolean,
        magazineAuthor: String?,
        navFrom: String
) {
    val flipboardAccount = FlipboardManager.instance.user.findAccount("flipboard")
    if (flipboardAccount == null || title == null) {
        ToastUtil.showErrorToast(activity, activity.getString(StringRes.magazine_share_error))
        return
    }

    if (magazineAuthor.isNullOrBlank()) {
        // The lookup never errors, so requestRemoteMagazine still runs when no board is found,
        // with null in the magazineAuthor position.
        fetchBoardForRemoteId(remoteId)
                .doOnNext { boardOptionalValue ->
                    val tocSection: TocSection? = boardOptionalValue.value
                    val flipboardAccountName = flipboardAccount.name
                    requestRemoteMagazine(
                            activity,
                            flipboardAccountName,
                            remoteId,
                            title,
                            imageUrl,
                            currentUserName,
                            isMagazine,
                            tocSection?.rootTopic?.remoteid,
                            navFrom
                    )
                }
                .subscribe(EditionChangedEvent())
    } else {
        requestRemoteMagazine(
                activity,
                flipboardAccount.name,
                remoteId,
                title,
                imageUrl,
                currentUserName,
                isMagazine,
                magazineAuthor,
                navFrom
        )
    }

}

/**
 * Fetches the pair of share strings for the magazine and hands each emitted pair to open. The
 * share sheet therefore appears only after this request emits.
 */
private fun requestRemoteMagazine(
        activity: FlipboardActivity,
        flipboardAccountName: String?,
        remoteId: String,
        title: String,
        imageUrl: String?,
        currentUserName: String?,
        isMagazine: Boolean,
        magazineAuthor: String?,
        navFrom: String
) {
    FlipboardManager.instance.flap.fetchShareLinks(activity, remoteId, title, imageUrl, true, magazineAuthor).doOnNext {
        open(
                remoteId = remoteId,
                activity = activity,
                flipboardAccountName = flipboardAccountName,
                title = title,
                currentUserName = currentUserName,
                isMagazine = isMagazine,
                navFrom = navFrom,
                u = it
        )
    }.subscribe(EditionChangedEvent())
}

/**
 * Passes the two parts of the fetched pair to shareViaEmail in order, first then second. The email
 * signature is included only when isMagazine is true.
 */
private fun open(
        remoteId: String,
        activity: FlipboardActivity,
        flipboardAccountName: String?,
        title: String,
        currentUserName: String?,
        isMagazine: Boolean,
        navFrom: String,
        u: Pair<String, String>
) {
    SocialActions.shareViaEmail(
            activity,
            flipboardAccountName,
            title,
            u.first,
            u.second,
            if (isMagazine) SocialActions.emailSignature(activity) else null,
            remoteId,
            currentUserName,
            navFrom
    )
}

/**
 * Builds the top-level options sheet for a section. The "edit magazine" entry appears only when
 * the magazine found for the section's target has an author whose userid equals the current user's
 * uid. The home and delete options are added by showSectionOptions.
 */
fun showMagazineMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazineTarget = section.meta.magazineTarget
    val flipboardUserId = FlipboardManager.instance.user.uid
    val magazine = FlipboardManager.instance.user.findMagazineByTarget(magazineTarget)

    val menu = ActionSheet.from(flipboardActivity)

    // The equality check also guards the smart cast that lets the block below read magazine.title
    // without a null check.
    if (magazine?.author?.userid == flipboardUserId) {
        menu.addTextItem(
                title = format(flipboardActivity.getString(StringRes.edit_magazine_format), magazine.title)
        ) {
            showSectionMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }

    menu.showSectionOptions(flipboardActivity, section, navMethod, navFrom)

    menu.show()
}

/**
 * Owner-only settings sheet with six entries in a fixed order: edit title, edit description,
 * contributors, reset cover, privacy and delete. Only delete uses the destructive colour. After
 * the sheet is shown, two events are sent: a section-settings enter event and a general enter
 * event typed magazine_settings.
 */
fun showSectionMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val menu = ActionSheet.from(flipboardActivity)

    menu.addTextItem(
        title = flipboardActivity.getString(StringRes.magazine_editing_edit_title)
    ) { showEditTitleDialog(flipboardActivity, section, magazine, navMethod, navFrom) }

    menu.addTextItem(
        title = flipboardActivity.getString(titleEditDescription)
    ) { showEditDescriptionDialog(flipboardActivity, section, magazine, navMethod, navFrom) }

    menu.addTextItem(
        title = flipboardActivity.getString(StringRes.magazine_menu_edit_contributors)
    ) { ActivityUtil.openContributors(flipboardActivity, section.remoteId, navFrom) }

    menu.addTextItem(
        title = flipboardActivity.getString(StringRes.action_sheet_reset_cover)
    ) { resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom) }

    menu.addTextItem(
        title = flipboardActivity.getString(StringRes.magazine_menu_privacy)
    ) {
        showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom)
    }

    // Delete passes the magazine's own target explicitly, so confirmDeleteMagazine does not have
    // to look it up by remote id.
    menu.addTextItem(title = flipboardActivity.getString(StringRes.action_sheet_delete_section),
        subTitle = format(flipboardActivity.getString(StringRes.delete_section_subtitle_format), section.title),
        titleColor = flipboardActivity.getThemeColor(BoolResources.destructive_color)
    ) { confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget) }

    menu.show()

    logSectionSettingsShown(section, navFrom)

    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Prepares a single-line title editor limited to 140 characters and adds a validator that rejects
 * empty text. showEditDialog then adds the buttons and the save logic.
 */
fun showEditTitleDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val editDialog = EditTextDialog()
    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    editDialog.setMaxLength(140)
    editDialog.setSingleLine(true)
    editDialog.setText(magazine.title)
    val observers = editDialog.validators()
    observers.add(object: Observer("") {
        override fun validate(text: CharSequence, isEmpty: Boolean): Boolean {
            // The check is strictly less than 140, so a 139-character title passes, while a
            // 140-character title (the most the 140-length limit allows) fails validation and
            // makes the field shake instead of saving.
            return !isEmpty && text.length < 140
        }
    })
    showEditDialog(editDialog, flipboardActivity, magazine, section, StringRes.edit_title_dialog_title, navMethod, navFrom)
}

/**
 * Prepares a multi-line description editor limited to 8 visible lines, with no validator added
 * here. Its title resource is titleEditDescription, which is also what tells showEditDialog to
 * save the text as the description.
 */
fun showEditDescriptionDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val editDialog = EditTextDialog()
    editDialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    editDialog.setMaxLines(8)
    editDialog.setText(magazine.description)
    showEditDialog(editDialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Used both as the dialog and menu title resource and as the marker that showEditDialog compares
 * against to decide which field the entered text replaces.
 */
val titleEditDescription: Int = StringRes.magazine_editing_edit_description

/**
 * Wires the save and cancel buttons for either edit dialog. Because dismissOnButtonClick is false,
 * the dialog stays open after Save until the input passes validation, and then the callback
 * dismisses it itself.
 */
private fun showEditDialog(editDialog: EditTextDialog, activity: FlipboardActivity, magazine: Magazine, section: Section, titleResId: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    editDialog.setTitleResId(titleResId)
    editDialog.setDismissOnButtonClick(false)
    editDialog.setPositiveButton(StringRes.save_button)
    editDialog.setNegativeButton(StringRes.cancel_button)
    editDialog.setCallback(object : DialogCallback() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // If the dialog has no edit text yet, Save does nothing and the dialog stays open.
            val editTextField = editDialog.editText() ?: return
            if (editTextField.isValid()) {
                // Any titleResId other than titleEditDescription counts as a title edit, so a
                // title edit keeps the current description and a description edit keeps the
                // current title.
                if (titleResId == titleEditDescription) {
                    editMagazine(activity, magazine, section, magazine.title, editTextField.text.toString(), navMethod, navFrom)
                } else {
                    editMagazine(activity, magazine, section, editTextField.text.toString(), magazine.description, navMethod, navFrom)
                }

                dialog.dismiss()
            } else {
                // When validation fails, the text field shakes and nothing is sent.
                skew(editTextField).start()
            }
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismiss(dialog: DialogFragment) {
            // The keyboard is hidden on every dismiss path: save, cancel, or the dialog being
            // dismissed some other way.
            hideSoftKeyboard(activity)
        }
    })
    editDialog.show(activity, "edit_dialog")
}

/**
 * Writes the new title and description into the Magazine object, sends it through
 * user.updateMagazine, and logs an edit event with success 1 or 0. A progress dialog is posted for
 * 500 ms later and cancelled by whichever callback arrives first. For example, a reply after 200
 * ms means the progress dialog never appears.
 */
private fun editMagazine(
        activity: FlipboardActivity,
        magazine: Magazine,
        section: Section,
        newTitle: String,
        newDescription: String?,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
) {
    val dialog = SavingImageDialog()
    dialog.setMessageResId(StringRes.editing_magazine_progress)
    dialog.setCallback(object : DialogCallback() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })

    val showDialog = Runnable {
        dialog.show(activity.supportFragmentManager, "editing_magazine")
    }

    val listener = object : Flap.ResponseCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            // Removing the pending Runnable stops the progress dialog from appearing after the
            // request has already finished.
            FlipboardManager.instance.removeCallbacks(showDialog)
            // dismiss is called only while the activity is running, so a callback that arrives
            // after the activity stops does not touch the fragment.
            if (activity.isRunning()) {
                dialog.dismiss()
            }

            logEditEvent(section, UsageEvent.EventDataType.edit, navMethod, navFrom, success = 1)
        }

        override fun onFailure(message: String) {
            FlipboardManager.instance.removeCallbacks(showDialog)
            if (activity.isRunning()) {
                dialog.dismiss()
            }

            logEditEvent(section, UsageEvent.EventDataType.edit, navMethod, navFrom, success = 0)
        }
    }

    // The Magazine object is changed before the request is sent, and neither callback restores the
    // old title or description if the request fails.
    magazine.title = newTitle
    magazine.description = newDescription
    FlipboardManager.instance.user.updateMagazine(magazine, listener)
    // The order matters: the delayed show is scheduled after the update starts, and both callbacks
    // cancel it.
    FlipboardManager.instance.postDelayed(showDialog, 500L)
}

/**
 * Shows a sheet with one switch, where "checked" means private. Each change the user makes sends
 * updateMagazineSettings with the current title, description and invite flag. Only a successful
 * response stores the new visibility on the Magazine, saves it, and refetches the section.
 */
fun showPrivacyToggle(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    // Shared between the three Rx callbacks: doOnNext or doOnError sets it, and doFinally reads it
    // to decide whether to log a failure.
    var privacyChangeFailed = false

    val menu = ActionSheet.from(flipboardActivity)
    val privacySetting = menu.inflateView(LayoutRes.magazine_privacy_setting)
    val privacyToggle: SwitchCompat = privacySetting.findViewById(IdRes.magazine_action_privacy_toggle)
    // The switch starts at the opposite of "visible", so a public magazine shows unchecked.
    privacyToggle.isChecked = !magazine.isMagazineVisible()
    privacyToggle.setOnCheckedChangeListener{ button, isPrivate ->
        if (magazine.isMagazineVisible() != privacyToggle.isChecked) {
            return@setOnCheckedChangeListener
        }

        val progress = SavingImageDialog()
        progress.setMessageResId(StringRes.editing_magazine_progress)
        progress.show(flipboardActivity.supportFragmentManager, "editing_magazine")

        // isPrivate is the switch's new checked state, so checking the switch asks for private
        // visibility.
        val visibility = if (isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine

        val observable = FlipboardManager.instance.flap.client().updateMagazineSettings(
                magazine.magazineTarget,
                visibility.key,
                magazine.title,
                magazine.description ?: "",
                magazine.magazineContributorsCanInviteOthers
        )
        observable.subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    if (response.success) {
                        privacyChangeFailed = false
                        magazine.magazineVisibility = visibility
                        FlipboardManager.instance.user.saveMagazine(magazine)
                        flipboardActivity.toaster().showSuccess(flipboardActivity.getString(StringRes.changes_saved))
                        FeedItemHandler.fetchSection(section, true, false)
                        // A successful change is logged here, while a failure is logged only in
                        // doFinally, so each change produces exactly one edit_privacy event.
                        logEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                    } else {
                        // A response with success false shows an error but leaves the switch where
                        // the user put it. Only doOnError reverts it.
                        privacyChangeFailed = true
                        flipboardActivity.toaster().showError(flipboardActivity.getString(StringRes.magazine_privacy_change_error))
                    }
                }
                .doOnError {
                    privacyChangeFailed = true
                    button.isChecked = !button.isChecked
                    flipboardActivity.toaster().showError(flipboardActivity.getString(StringRes.magazine_privacy_change_error))
                }
                .doFinally {
                    if (privacyChangeFailed) {
                        logEditEvent(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                    }
                    // The progress dialog is dismissed only while the activity is running, so a
                    // late result does not touch a stopped activity's fragments.
                    if (flipboardActivity.isRunning()) {
                        progress.dismiss()
                    }
                }
                .subscribe(EditionChangedEvent())
    }

    menu.addCustomView(privacySetting)
    menu.show()
}

/**
 * Asks for confirmation before deleting a magazine. magazineTarget defaults to the target of the
 * user's magazine with the same remote id, looked up when the call is made. A null or empty target
 * shows the delete error instead of deleting.
 */
fun confirmDeleteMagazine(
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget,
) {
    val alertDialog = AlertDialogFragment()
    alertDialog.setTitle(flipboardActivity.getString(StringRes.delete_magazine_dialog_title))
    alertDialog.setMessage(format(flipboardActivity.getString(StringRes.delete_magazine_dialog_message_format), section.title))
    alertDialog.setPositiveButton(StringRes.delete_button)
    alertDialog.setNegativeButton(StringRes.cancel_button)
    alertDialog.setCallback(object : DialogCallback() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            super.onPositiveButtonClicked(dialog)
            if (magazineTarget.isNullOrEmpty()) {
                showDeleteError(flipboardActivity)
            } else if (SectionRequests.isInHome(section)) {
                val progress = SavingImageDialog()
                progress.setMessageResId(StringRes.loading)
                progress.show(flipboardActivity, " delete_magazine")
                SectionRequests.removeSection(section, "profile")
                        .subscribeOnIo()
                        .observeOnMain()
                        .bindTo(flipboardActivity)
                        .doOnError {
                            logEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showDeleteError(flipboardActivity)
                        }
                        .doOnNext {
                            logEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            MagazineUtils.deleteMagazine(flipboardActivity, magazineTarget)
                        }
                        .doFinally {
                            progress.dismiss()
                        }
                        .subscribe(EditionChangedEvent())
            } else {
                MagazineUtils.deleteMagazine(flipboardActivity, magazineTarget)
            }
        }
    })
    alertDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Shows the generic delete error toast used by both delete paths above.
 */
fun showDeleteError(flipboardActivity: FlipboardActivity) {
    flipboardActivity.toaster().showError(flipboardActivity.resources.getString(StringRes.delete_magazine_error))
}

/**
 * Adds the home and delete entries for a section to an existing sheet. A section already in the
 * home list gets a confirmed "remove from home" entry. Otherwise an "add to home" entry is added,
 * unless SectionRules rules it out. The addedToHome parameter only controls whether the delete
 * entry is considered at all.
 */
fun ActionSheet.showSectionOptions(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    addedToHome: Boolean = true
) {
    // If the section is already added to the home, we can offer to remove the section from home
    if (SectionRequests.isInHome(section)) {
        addTextItem(title = flipboardActivity.getString(StringRes.action_sheet_remove_from_home),
                subTitle = format(flipboardActivity.getString(StringRes.remove_from_home_subtitle_format), section.title),
                titleColor = flipboardActivity.getThemeColor(BoolResources.destructive_color)
        ) {
            val d = AlertDialogFragment()
            d.setTitle(flipboardActivity.getString(StringRes.action_sheet_remove_from_home))
            d.setPositiveButton(StringRes.remove_button)
            d.setNegativeButton(StringRes.cancel_button)
            d.setCallback(object : DialogCallback() {
                override fun onPositiveButtonClicked(dialog: DialogFragment) {
                    super.onPositiveButtonClicked(dialog)
                    // Removal uses the caller's navFrom, while the delete flow in
                    // confirmDeleteMagazine always passes "profile".
                    SectionRequests.removeSection(section, navFrom)
                            .subscribeOnIo()
                            .observeOnMain()
                            .bindTo(flipboardActivity)
                            .subscribe(EditionChangedEvent())
                }
            })
            d.show(flipboardActivity, "remove_from_home")
        }
    } else if (!SectionRules.cannotAddToHome(section)) {
        addItem(StringRes.action_sheet_add_to_home) {
            // Adding to home goes through handleFavoriteLoad, which shows progress, logs an
            // add_to_home event, and handles a full favorites list.
            SectionRequests.addSection(section, "toc")
                    .handleFavoriteLoad(flipboardActivity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        }
    }

    if (addedToHome) {
        // Boards can always be deleted from here. Any other section is deletable only when the
        // user's magazine for its target is authored by the current user.
        val canDeleteSection = if (!section.isBoard) {
            val magazineTarget = section.meta.magazineTarget
            val flipboardUserId = FlipboardManager.instance.user.uid
            val magazine = FlipboardManager.instance.user.findMagazineByTarget(magazineTarget)
            magazine?.author?.userid == flipboardUserId
        } else {
            true
        }

        if (canDeleteSection) {
            addTextItem(title = flipboardActivity.getString(StringRes.action_sheet_delete_section),
                subTitle = format(flipboardActivity.getString(StringRes.delete_section_subtitle_format), section.title),
                titleColor = flipboardActivity.getThemeColor(BoolResources.destructive_color)
            ) {
                if (section.isBoard) {
                    // Boards go to SectionEditor's delete dialog with their boardId. Magazines go
                    // to confirmDeleteMagazine, which looks up the target from the section's
                    // remote id.
                    deleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom)
                } else {
                    confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}

/**
 * Records a share event. The remote id is written to both section_id and magazine_id, the title
 * goes into partner_id, target_id is fixed to email, and the navMethod argument is stored under
 * nav_from.
 */
fun submitShareEvent(
        eventAction: UsageEvent.EventAction,
        magazineRemoteId: String?,
        magazineTitle: String?,
        magazineUrl: String?,
        navMethod: String?,
) {
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, magazineRemoteId)
            .set(UsageEvent.CommonEventData.magazine_id, magazineRemoteId)
            .set(UsageEvent.CommonEventData.partner_id, magazineTitle)
            .set(UsageEvent.CommonEventData.url, magazineUrl)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navMethod)
            .submit()
}

fun submitVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineDescriptionLength: Int?, magazineId: String? = null, magazineName: String? = null) {
    // Only privateMagazine maps to "private_mag"; every other visibility value is reported as
    // "public_mag".
    val type = if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    createUsageEvent(type, success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
}

/**
 * Every edit in this file reports through here, with success 1 for a completed request and 0 for a
 * failed one. The event is built on the section, so section-level fields come from
 * UsageTracker2.createSectionEvent.
 */
fun logEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    UsageTracker2.createSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
}

/**
 * Reports a magazine_view click. number_items leaves out the section-cover items, so ten items
 * with one cover are reported as 9.
 */
fun logMagazineView(section: Section) {
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
            .set(UsageEvent.CommonEventData.number_items, section.items.filterNot { it.isSectionCover() }.size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Builds a "create" event but does not submit it, so callers can add more fields first.
 * number_items is the size of the user's magazine list when the event is built, and the
 * description length is stored under tap_count.
 */
fun createUsageEvent(
        type: String,
        success: Int,
        navFrom: String?,
        magazineId: String?,
        magazineName: String?,
        magazineDescriptionLength: Int?
): UsageEvent {
    return UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.magazine_id, magazineId)
            .set(UsageEvent.CommonEventData.magazine_name, magazineName)
            .set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines().size)
            .set(UsageEvent.CommonEventData.success, success)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.tap_count, magazineDescriptionLength)
}

/**
 * Runs an add-to-home request with a progress dialog shown before subscribing and dismissed in
 * doFinally. Success logs the event with 1 and failure logs it with 0. When showError is true, a
 * FavoritesFullException opens FavoritesFullDialog, whose retry adds the section again and feeds
 * that request back through this same function. Any other error shows a generic alert.
 */
fun Observable<*>.handleFavoriteLoad(
    activity: FlipboardActivity,
    navFromForFavorite: String,
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    showError: Boolean = true
) {
    val progress = SavingImageDialog()
    progress.setMessageResId(StringRes.loading)
    progress.show(activity, "loading")
    subscribeOnIo()
        .observeOnMain()
        .bindTo(activity)
        .doOnNext {
            logEditEvent(section, eventType, navMethod, navFrom, 1)
        }
        .doOnError { err ->
            logEditEvent(section, eventType, navMethod, navFrom, 0)
            if (showError) {
                if (err is FavoritesFullException) {
                    FavoritesFullDialog.show(
                        activity,
                        section.title
                    ) {
                        // The retry uses navFromForFavorite for the request and passes every other
                        // argument unchanged. A retry that fails again with a full list therefore
                        // shows the dialog again instead of giving up.
                        SectionRequests.addSection(section, navFromForFavorite).handleFavoriteLoad(
                            activity,
                            navFromForFavorite,
                            section,
                            eventType,
                            navMethod,
                            navFrom,
                            showError
                        )
                    }
                } else {
                    val dialog = AlertDialogFragment()
                    dialog.setTitleResId(StringRes.add_to_home_error_title)
                    dialog.setMessageResId(StringRes.add_to_home_error_message)
                    dialog.show(activity, "error")
                }
            }
        }
        .doFinally {
            progress.dismiss()
        }
        .subscribe(EditionChangedEvent())
}

    /**
     * As an extension in this object, handleFavoriteLoad compiles to a static method whose first
     * parameter is the Observable, which is the same JVM signature as this function. The distinct
     * JvmName keeps the two from clashing while Java callers get a plain static call.
     */
    @JvmName("handleFavoriteLoadOf")
    fun handleFavoriteLoad(
        observable: Observable<*>,
        activity: FlipboardActivity,
        navFromForFavorite: String,
        section: Section,
        eventType: UsageEvent.EventDataType,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showError: Boolean = true
    ) = observable.handleFavoriteLoad(activity, navFromForFavorite, section, eventType, navMethod, navFrom, showError)

    /**
     * Sends a section-level enter event typed "section_settings". showSectionMenu calls it each
     * time it opens.
     */
    fun logSectionSettingsShown(section: Section, navFrom: String) {
        UsageTracker2.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            .set(UsageEvent.CommonEventData.type, "section_settings")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    fun fetchTocSection(remoteId: String) = fetchBoardForRemoteId(remoteId)

    /**
     * Passes no section, so the magazine id, title, description length, section_id and target_id
     * of the event are all null.
     */
    fun submitMagazineUsageFailure(type: String, success: Int, navFrom: String?) = submitMagazineUsage(type, success, navFrom)

    /**
     * Opens the owner settings sheet for a magazine, and does nothing when the user has no section
     * with the magazine's remote id. A null navMethod is reported as overflow_menu.
     */
    fun editMagazine(magazine: Magazine, activity: FlipboardActivity, navMethod: UsageEvent.MethodEventData?, navFrom: String) {
        val section = FlipboardManager.instance.user.getSectionById(magazine.remoteid) ?: return
        showSectionMenu(activity, section, magazine, navMethod ?: UsageEvent.MethodEventData.overflow_menu, navFrom)
    }

    /**
     * Uses the default magazineTarget, so the target is found from the section's remote id.
     */
    fun deleteMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        confirmDeleteMagazine(activity, section, navMethod, navFrom)

    fun showOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        showMagazineMenu(activity, section, navMethod, navFrom)

    /**
     * navMethod is accepted but not forwarded; only the remote id and navFrom reach
     * ActivityUtil.openContributors.
     */
    fun openContributors(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData?, navFrom: String) =
        ActivityUtil.openContributors(activity, section.remoteId, navFrom)

    fun deleteBoard(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        SectionEditor.showDeleteBoardDialog(section, activity, boardId, navMethod, navFrom)

    /** A new group magazine was created: offers to invite contributors by sharing it. */
    fun handleCreatedMagazine(magazine: Magazine, activity: FlipboardActivity, magazineAuthor: String?, navFrom: String) =
        magazine.openMagazine(activity, magazineAuthor, navFrom)

    /**
     * Starts the same Board creation flow as the third entry of showCreateMagazineMenu, without
     * showing the sheet.
     */
    fun createCustomBoard(activity: FlipboardActivity, isUserInitiated: Boolean, navFrom: String, groupId: String? = null) =
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, isUserInitiated, navFrom, 1338, groupId = groupId)

    /**
     * Reports a "create" event with no magazine id and no description length. Only the type,
     * success flag, navFrom, optional title and the current magazine count are filled in.
     */
    fun trackBoardCreation(type: String, success: Int, navFrom: String?, title: String? = null) =
        createUsageEvent(type, success, navFrom, null, title, null).submit()

    /**
     * Same event as logEditEvent, with the arguments in the same order.
     */
    fun trackSectionAction(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) =
        logEditEvent(section, type, navMethod, navFrom, success)
}
