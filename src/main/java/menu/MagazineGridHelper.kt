/*
 * Adds a section's entries to a popup menu. It adds a remove-from-home entry when the section is
 * already in home, otherwise an add-to-home entry, then a delete entry when showDelete is set and
 * a share entry when showShare is set. The home check runs once, when the menu is built. Each
 * entry starts its work only when tapped.
 */
package menu

import android.view.View
import app.resources.StringRes
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuHelper
import flipboard.gui.board.MagazineActions
import flipboard.io.SectionRequests
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.observeOnMain
import util.subscribeOnIo

/**
 * The options every section's menu offers: adding it to or removing it from the home carousel.
 */
object MagazineGridHelper {
    fun addSectionOptions(
        menu: PopupMenuHelper,
        activity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showDelete: Boolean,
        showShare: Boolean,
        pushView: (View) -> Unit,
    ) {
        if (SectionRequests.isInHome(section)) {
            menu.addTextItem(activity.getString(StringRes.action_sheet_remove_from_home)) {
                // The removal runs on an io thread, and its result goes to a new
                // EditionChangedEvent on the main thread.
                SectionRequests.removeSection(section, navFrom)
                    .subscribeOnIo()
                    .observeOnMain()
                    .subscribe(EditionChangedEvent())
            }
        } else {
            menu.addTextItem(activity.getString(StringRes.action_sheet_add_to_home)) {
                // addSection is called only at tap time; handleFavoriteLoad receives it with
                // add_to_home as the event type and navFrom in two places.
                MagazineActions.handleFavoriteLoad(
                    SectionRequests.addSection(section, navFrom), activity, navFrom, section,
                    UsageEvent.EventDataType.add_to_home, navMethod, navFrom
                )
            }
        }
        if (showDelete) {
            menu.addTextItem(activity.getString(StringRes.action_sheet_delete_section)) {
                MagazineActions.confirmDeleteMagazine(activity, section, navMethod, navFrom)
            }
        }
        if (showShare) {
            menu.addTextItem(activity.getString(StringRes.share)) {
                MagazineActions.openSectionMagazine(activity, section, null, navFrom)
            }
        }
    }
}
