package util

import android.app.Activity
import app.ui.Logger
import flipboard.model.Magazine
import flipboard.service.FlapService
import flipboard.service.FlipboardManager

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

    /** Deletes the magazine [magazineTarget] on the server. */
    @JvmStatic
    fun deleteMagazine(activity: Activity, magazineTarget: String) {
        val manager = FlipboardManager.instance
        manager.flapService.deleteMagazine(manager.user, magazineTarget, object : FlapService.ResponseCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                log.d("deleted magazine $magazineTarget")
            }

            override fun onFailure(errorMessage: String?) {
                log.d("deleting magazine $magazineTarget failed: $errorMessage")
            }
        })
    }
}
