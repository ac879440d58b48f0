package app.melsarix

import app.resources.ColorRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import menu.MagazineGridHelper

/**
 * The grid's item menus: the placeholder colours its tiles take in turn, and the options every section's menu offers.
 */
object ItemMenuHelper {
    private val placeholderColors = listOf(ColorRes.gray_light, ColorRes.gray_medium, ColorRes.secondary_background)

    fun colors(): List<Int> = placeholderColors

    fun show(menu: PopupMenuHelper, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
             navFrom: String, showDelete: Boolean = true) =
        MagazineGridHelper.addSectionOptions(menu, activity, section, navMethod, navFrom, showDelete, true) {}
}
