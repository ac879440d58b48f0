/*
 * Deletes every row whose uid equals the user's uid through BaseDeleteTask's delete, then logs the
 * deleted-row count with the user and the table name.
 */
package flipboard.service

import android.util.Log
import app.ui.Logger

internal class UserRowsDeleteTask(private val user: User2, private val manager: FlipboardManager, private val table: String) : BaseDeleteTask() {
    override fun execute() {
        val c = delete("uid = ?", arrayOf(user.uid))
        val log = manager.getLog()
        if (log.isEnabled()) {
            val name = log.name
            Log.i(if (log == Logger.root) Logger.tag() else "${Logger.tag()}: $name", "Deleted $c rows for user $user from table $table")
        }
    }
}
