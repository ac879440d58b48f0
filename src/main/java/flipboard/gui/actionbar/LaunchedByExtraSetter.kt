/*
 * A function object that puts a launched-by-activity extra, set to false, on an Intent.
 */
package flipboard.gui.actionbar

import android.content.Intent

internal object LaunchedByExtraSetter : (Intent) -> Unit {

    override fun invoke(intent: Intent) {
        intent.putExtra(
            "launched_by_flipboard_activity",
            false
        )
    }
}
