/*
 * Starts the board-creation screen and a magazine's contributor list from a given activity.
 */
package flipboard.util

import android.app.Activity
import flipboard.activities.GenericFragmentActivity
import flipboard.createMagazine.CreateCustomMagazineActivity

object ActivityUtil {
    /**
     * The request code handed to CreateCustomMagazineActivity.start with every board creation.
     */
    private const val REQUEST_CREATE_BOARD = 7737

    @JvmStatic
    fun openCreateBoard(activity: Activity, navFrom: String) =
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.MagazineType.Board, true, navFrom, REQUEST_CREATE_BOARD)

    /** The list of contributors of a magazine. */
    @JvmStatic
    fun openContributors(activity: Activity, sectionId: String, navFrom: String) {
        // The magazine's id travels in the "extra_section_id" extra of the generic fragment
        // screen's intent.
        activity.startActivity(GenericFragmentActivity.newIntent(activity, null, 16, navFrom)
            .putExtra("extra_section_id", sectionId))
    }
}
