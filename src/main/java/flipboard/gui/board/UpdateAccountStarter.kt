/*
 * Launches UpdateAccountActivity from the held context each time it is invoked, with no extras.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import flipboard.activities.UpdateAccountActivity

internal class UpdateAccountStarter(private val context: Context) : () -> Unit {
    override fun invoke() {
        context.startActivity(Intent(context, UpdateAccountActivity::class.java))
    }
}
