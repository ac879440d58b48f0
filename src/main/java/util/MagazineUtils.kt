package util

import app.ui.Logger
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineActions
import flipboard.model.Magazine
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.SectionActionE
import flipboard.service.User

/** Server calls on the user's magazines. */
object MagazineUtils {
    @JvmField
    val log: Logger = Logger.create("magazines")

    /** Removes the cover chosen for [magazine], so the server picks one again. */
    @JvmStatic
    fun resetCover(magazine: Magazine, callback: FlapService.ResponseCallback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flapService.setCoverItem(manager.user, magazine.magazineTarget ?: magazine.remoteid, null, callback)
    }

    /** Deletes the magazine [magazineTarget] on the server; then the user's magazines are read again and its screen closes, a failure shows the error. */
    @JvmStatic
    fun deleteMagazine(activity: FlipboardActivity, magazineTarget: String) {
        val manager = FlipboardManager.instance
        manager.flapService.deleteMagazine(manager.user, magazineTarget, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                log.d("deleted magazine $magazineTarget")
                manager.user.findMagazineByTarget(magazineTarget)?.let { User.eventBus.post(SectionActionE(manager.user.getSectionById(it.remoteid)!!)) }
                manager.user.refreshMagazines(true)
            }

            override fun onFailure(errorMessage: String?) {
                log.d("deleting magazine $magazineTarget failed: $errorMessage")
                manager.runOnMainThread { MagazineActions.showDeleteError(activity) }
            }
        })
    }
}
