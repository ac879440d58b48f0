package flipboard.service

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Changes of the user's privacy (private profile) and the prompts for signing up or confirming the
 * email before posting. The outcome of a change that ends while no screen is shown is told on the next resumed screen.
 */
object PrivacyToggler {
    private var pendingMessage: String? = null

    /** Tells the outcome of the last privacy change if it was not told yet. */
    @JvmStatic
    fun checkPrivacyState(activity: Activity) {
        val message = pendingMessage ?: return
        pendingMessage = null
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun onActivityResumed(activity: Activity) = checkPrivacyState(activity)

    /**
     * Makes the user's profile private or public on the server. [onEnabling] runs while the change is made,
     * [onComplete] after it, and [onDisabling] when it failed (to put the switch back).
     */
    @JvmStatic
    fun togglePrivateProfile(activity: Activity, makePrivate: Boolean, onEnabling: () -> Unit, onComplete: () -> Unit, onDisabling: () -> Unit) {
        onEnabling()
        FlipboardManager.instance.flapClient.client.updatePrivateProfile(makePrivate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(onComplete)
            .subscribe({
                pendingMessage = if (makePrivate) "Your profile is now private" else "Your profile is now public"
                if (!activity.isFinishing) checkPrivacyState(activity)
            }, {
                pendingMessage = "Changing the privacy of your profile failed"
                onDisabling()
                if (!activity.isFinishing) checkPrivacyState(activity)
            })
    }

    /** Guests must sign up before posting: opens the sign-in screen. */
    @JvmStatic
    fun showSignUpPrompt(activity: Activity, navFrom: String) {
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.LoginActivity").putExtra("extra_nav_from", navFrom))
    }

    @JvmStatic
    fun showLoginPrompt(activity: Activity, navFrom: String) = showSignUpPrompt(activity, navFrom)

    /** Users with an unconfirmed email must confirm it before posting to the section. */
    @JvmStatic
    fun showConfirmEmailPrompt(activity: Activity, sectionId: String?, sectionTitle: String?, email: String?, navFrom: String, method: String?) {
        AlertDialog.Builder(activity)
            .setTitle("Confirm your email")
            .setMessage("To post to ${sectionTitle ?: "this magazine"}, confirm your email address${email?.let { " ($it)" } ?: ""} with the link we sent you.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    @JvmStatic
    fun showConfirmEmailDialog(activity: Activity, sectionId: String?, sectionTitle: String?, email: String?, navFrom: String, method: String?) =
        showConfirmEmailPrompt(activity, sectionId, sectionTitle, email, navFrom, method)
}
