/*
 * Provides one shared "paginator" logger for the section package.
 */
package flipboard.gui.section

import app.ui.Logger

private val paginator = Logger.create("paginator")

fun getPaginator(): Logger {
    return paginator
}
