/*
 * Handles the server reply to promoting an item to a magazine cover. Either outcome logs a debug
 * line through MagazineActions' logger when that logger is enabled. It also records a change_cover
 * edit event, passing 1 on success and 0 on failure as the last argument.
 */
package app.ui

import android.util.Log
import flipboard.gui.board.MagazineActions
import flipboard.service.FlapService
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class CoverPromotionCallback(
    private val section: Section,
    private val methodEventData: UsageEvent.MethodEventData,
    private val navFrom: String
) : FlapService.ResponseCallback<Map<String, Any>> {

    override fun onSuccess(result: Map<String, Any>) {
        val log = MagazineActions.log
        if (log.isEnabled) {
            // The tag is AppLogger.tag for the main logger, or that tag followed by the logger's
            // name for any other logger.
            Log.d(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "item has been successfully promoted to cover: $result"
            )
        }
        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.change_cover, methodEventData, navFrom, 1)
    }

    override fun onFailure(message: String) {
        val log = MagazineActions.log
        if (log.isEnabled) {
            Log.d(
                if (log === AppLogger.main) AppLogger.tag else "${AppLogger.tag}: ${log.name}",
                "promoting to cover has failed: $message"
            )
        }
        // The failure message is only logged; nothing is shown to the user.
        MagazineActions.logEditEvent(section, UsageEvent.EventDataType.change_cover, methodEventData, navFrom, 0)
    }
}
