/*
 * Stand-in for Google's Smart Lock for Passwords (the credential store that the app's smartlock wrapper
 * talks to): not available here, so no credential is ever found or saved and the callers go on without it.
 */
package smartlock

import android.app.Activity
import android.content.Context
import android.content.Intent

object SmartLock {
    /** Smart Lock is not available. */
    fun isAvailable(context: Context): Boolean = false
}

class SmartLockHelper(private val activity: Activity) {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /** Looks for a saved credential of [accountName]: none is ever found. */
    fun load(accountName: String, onResult: (Boolean) -> Unit) = onResult(false)

    /** Saves a credential: nothing is kept; the caller goes on at once. */
    fun save(activity: Activity, accountName: String, password: String, requestCode: Int, onDone: () -> Unit) = onDone()
}
