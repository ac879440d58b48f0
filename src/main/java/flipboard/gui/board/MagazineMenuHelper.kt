/*
 * Adds text items to a section's popup menu; each item's action opens a dialog or confirmation for
 * that section and passes on the navigation method and source for usage. The board options always
 * include personalize. They add the edit, description and delete items only when the section is a
 * board. The magazine options appear only when the user's magazines include one for the section's
 * magazine target.
 */
package flipboard.gui.board

import android.view.View
import app.resources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The options a section's menu offers for a board or for a magazine of the user.
 */
object MagazineMenuHelper {
    /** Personalize, edit and delete options of a board; [pushView] shows a view over the menu's screen. */
    fun addBoardOptions(
        menu: PopupMenuHelper,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        pushView: (View) -> Unit,
    ) {
        // Added for any section, board or not, so this menu always gets at least this item.
        menu.addTextItem(activity.getString(StringRes.personalize_title)) {
            BoardCustomizePresenter.show(activity, section, navMethod, navFrom)
        }
        if (section.isBoard) {
            // Opens the same dialog as the next item; only the boolean differs, true here and
            // false for the description item.
            menu.addTextItem(activity.getString(StringRes.magazine_editing_edit_title)) {
                SectionEditor.showEditBoardDialog(activity, section, true, navMethod, navFrom)
            }
            menu.addTextItem(activity.getString(MagazineActions.titleEditDescription)) {
                SectionEditor.showEditBoardDialog(activity, section, false, navMethod, navFrom)
            }
            menu.addTextItem(activity.getString(StringRes.action_sheet_delete_section)) {
                // Deletion is keyed by the section's boardId, passed alongside the section itself.
                SectionEditor.showDeleteBoardDialog(section, activity, section.boardId, navMethod, navFrom)
            }
        }
    }

    /** The edit options of a magazine the user owns. */
    fun addMagazineOptions(
        menu: PopupMenuHelper,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        pushView: (View) -> Unit,
    ) {
        // Without a matching magazine of the user, the function returns before adding anything, so
        // the menu gets none of these items.
        val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget) ?: return
        menu.addTextItem(activity.getString(StringRes.magazine_editing_edit_title)) {
            MagazineActions.showEditTitleDialog(activity, section, magazine, navMethod, navFrom)
        }
        menu.addTextItem(activity.getString(MagazineActions.titleEditDescription)) {
            MagazineActions.showEditDescriptionDialog(activity, section, magazine, navMethod, navFrom)
        }
        menu.addTextItem(activity.getString(StringRes.magazine_menu_privacy)) {
            MagazineActions.showPrivacyToggle(activity, section, magazine, navMethod, navFrom)
        }
        menu.addTextItem(activity.getString(StringRes.action_sheet_delete_section)) {
            // The target comes from the found magazine, not from the section's meta.
            MagazineActions.confirmDeleteMagazine(activity, section, navMethod, navFrom, magazine.magazineTarget)
        }
    }
}
