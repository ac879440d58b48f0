/*
 * Offers a checkbox dialog to follow a shared topic section, the user section it came from, or
 * both, using stored deep-link properties, then follows the chosen sections and logs matching
 * enter and exit usage events. showBranchDialog builds a name-to-checked map, and
 * updateButtonState keeps that map in step with each checkbox toggle. The confirm handler copies
 * the choices into local flags, and the dismiss listener passes them through onDialogConfirmed to
 * submitBranchEvent. The class also backs SectionState with one flag, three per-section maps and
 * the last source string set through setLastSource.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.ui.Logger
import app.ui.SectionState
import app.ui.setUpperTitle
import com.flipboard.branch.BranchRepository
import com.flipboard.branch.BranchProperties
import dialogs.DialogBuilder
import flipboard.gui.section.PageViewTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.resources.StringRes

class SectionFeedViewModel constructor(
    private val branchRepository: BranchRepository,
    private val flipboardManager: FlipboardManager
) : ActivityViewModel(), SectionState {

    private var showingDialog = false
    private val sectionViews = mutableMapOf<Section, PageViewTracker>()
    private var lastSource = "unknown"
    private var followStates = mutableMapOf<Section, Boolean>()
    private var sectionNames = mutableMapOf<Section, String>()

    /**
     * Submits exactly one exit event each time the dialog is dismissed; success is 1 only if
     * confirm was pressed. num_items counts the follows made, so with both boxes checked it is 2;
     * on any other dismissal nothing is followed and num_items is left unset.
     */
    private fun submitBranchEvent(
        branchProperties: BranchProperties,
        dialogWasConfirmed: Boolean,
        clickedFollowTopic: Boolean,
        clickedFollowUser: Boolean
    ) {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        )
        usageEvent.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        usageEvent.set(UsageEvent.CommonEventData.success, if (dialogWasConfirmed) 1 else 0)

        if (dialogWasConfirmed) {
            var followed = 0
            if (clickedFollowTopic && dialogWasConfirmed) {
                // The lookup throws if the section is missing; showBranchDialog has already done
                // the same lookup before the dialog could appear.
                val section = flipboardManager.user.getSection(branchProperties.remoteId)!!
                // Copies the sharer's user id onto the topic's TOC entry before the follow call is
                // made.
                section.tocSection.fromUserId = branchProperties.fromUserId
                flipboardManager.user.followSection(section, true, true, "branch_deep_link", null, null)
                followed++
            }
            if (clickedFollowUser) {
                val section = flipboardManager.user.getSection(branchProperties.userFromSectionId)!!
                // The user's section is marked as coming from an invite before it is followed.
                section.tocSection.fromInvite = true
                flipboardManager.user.followSection(section, true, true, "branch_deep_link", null, null)
                followed++
            }
            usageEvent.set(UsageEvent.CommonEventData.num_items, followed)
        }
        usageEvent.submit()
    }

    /**
     * i indexes nameMapAsArray, which was built from the map's keys, so it names the same entry
     * the dialog shows at that position. For example, unchecking the topic while the user box is
     * already unchecked leaves no true values, which disables confirm.
     */
    private fun updateButtonState(
        sectionToFollowMap: MutableMap<String, Boolean>,
        nameMapAsArray: Array<String>,
        dialogInterface: DialogInterface,
        i: Int,
        b: Boolean
    ) {
        val sectionTitle = nameMapAsArray[i]
        sectionToFollowMap[sectionTitle] = b
        // If the interface is not an AlertDialog, the map is still updated but the button state is
        // left alone.
        val alertDialog = dialogInterface as? AlertDialog
        val positiveButton = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton?.isEnabled = sectionToFollowMap.values.contains(true)
    }


    /**
     * Runs from the dismiss listener, so it fires after confirm, cancel or any other dismissal;
     * the flags tell submitBranchEvent which case occurred.
     */
    private fun onDialogConfirmed(
        branchProperties: BranchProperties,
        dialogWasConfirmed: Boolean,
        clickedFollowTopic: Boolean,
        clickedFollowUser: Boolean,
        dialogInterface: DialogInterface
    ) {
        submitBranchEvent(branchProperties, dialogWasConfirmed, clickedFollowTopic, clickedFollowUser)
    }

    fun setLastSource(source: String) {
        lastSource = source
    }

    /**
     * Returns without logging anything when no properties are stored. If neither section is
     * followed, both are offered under the plural title; if only one is unfollowed, only that one
     * is offered under the singular title. If both are followed, the case is reported and no
     * dialog is shown.
     */
    fun showBranchDialog(context: Context) {
        val branchProperties: BranchProperties = branchRepository.getStoredBranchProperties(context)
            ?: return
        // The topic's key and label get a "#" prefix, so a topic titled "news" appears as "#news".
        val topicName = "#" + branchProperties.topicTitle
        val userName = branchProperties.userName

        var positiveButtonClicked = false
        var followNewTopic = false
        var followUser = false
        var titleString: String

        // mutableMapOf keeps insertion order, so the topic always precedes the user, and the key
        // and value arrays line up index for index.
        val sectionToFollowMap = mutableMapOf<String, Boolean>()
        val topicSection = flipboardManager.user.getSection(branchProperties.remoteId)!!
        val userSection = flipboardManager.user.getSection(branchProperties.userFromSectionId)!!

        if (!topicSection.isFollowed) {
            sectionToFollowMap[topicName] = true
            if (!userSection.isFollowed) {

                sectionToFollowMap[userName] = true
                titleString = String.format(
                    context.getString(StringRes.dialog_title_multiple),
                    topicName,
                    userName.split(" ").lastOrNull() // only the last word of the user name is shown
                )
            } else {
                titleString = String.format(
                    context.getString(StringRes.dialog_title_singular),
                    topicName
                )
            }
        } else {
            if (!userSection.isFollowed) {
                sectionToFollowMap[userName] = true
                titleString = String.format(
                    context.getString(StringRes.dialog_title_singular),
                    userName
                )
            } else {
                Logger.getReporter().reportMessage(
                    "Tried to show a branch dialog when the user already followed both sections"
                )
                return
            }
        }
        // The array is taken once so that the indices in the checkbox callback refer to this same
        // ordering.
        val nameMapAsArray = sectionToFollowMap.keys.toTypedArray()

        DialogBuilder(context).setUpperTitle(
            titleString
        )
            .setMultiChoiceItems(
                nameMapAsArray,
                sectionToFollowMap.values.toBooleanArray()
            ) { dialogInterface: DialogInterface,
                i: Int,
                b: Boolean ->
                updateButtonState(sectionToFollowMap, nameMapAsArray, dialogInterface, i, b)

            }.setPositiveButton(StringRes.dialog_confirm) { _, _ ->
                followNewTopic = sectionToFollowMap[topicName] ?: false
                // The confirm handler runs before the dialog dismisses, so these flags are already
                // set when the dismiss listener reads them.
                followUser = sectionToFollowMap[userName] ?: false
                positiveButtonClicked = true
            }.setOnDismissListener { dialogInterface ->
                onDialogConfirmed(
                    branchProperties,
                    positiveButtonClicked,
                    followNewTopic,
                    followUser,
                    dialogInterface
                )
            }.setNegativeButton(StringRes.dialog_cancel, null)
            .show()

        // The enter event is logged right after show, whatever the user later does.
        val usageEvent =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        usageEvent.set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
        usageEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        usageEvent.submit()
    }

    /**
     * Reads and writes showingDialog directly.
     */
    override var isEnabled: Boolean
        get() = showingDialog
        set(b) {
            showingDialog = b
        }

    /**
     * These getters hand out the live maps, so callers mutate this view model's state rather than
     * a copy.
     */
    override val sectionStrings: MutableMap<Section, String>
        get() = sectionNames

    override val sectionFlags: MutableMap<Section, Boolean>
        get() = followStates

    override val sectionStates: MutableMap<Section, PageViewTracker>
        get() = sectionViews

    /**
     * Stays "unknown" until setLastSource is called.
     */
    override val name: String
        get() = lastSource
}
