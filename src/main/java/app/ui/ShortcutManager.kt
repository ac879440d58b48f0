/*
 * Controls how the app appears in the launcher through updateIconVisibility. For a signed-in user
 * who wants the icon, it may broadcast a one-time home screen shortcut request. It then enables or
 * resets the LaunchActivityAliasForBriefing component, depending on guest mode, config flags and
 * whether the package flipboard.app is installed.
 */
package app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import flipboard.activities.LaunchActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.globalPrefs
import resources.R
import util.PreferenceDelegates

/**
 * Utility class to manage user's icon visibility
 */
object ShortcutManager {
    /**
     * Persisted in globalPrefs; once true, createShortcutIfNeeded never broadcasts again.
     * userWantsFlipboardIcon defaults to true.
     */
    private var hasInstalledShortcut: Boolean by PreferenceDelegates.boolean(globalPrefs, null, false)
    private var userWantsFlipboardIcon: Boolean by PreferenceDelegates.boolean(globalPrefs, null, true)

    private fun createShortcutIfNeeded(context: Context) {
        // Requires that flipboard.app is not installed, no shortcut was installed before, and the
        // config allows it.
        if (!isFlipboardAppInstalled(context) && !hasInstalledShortcut &&
            AppConfig.configSetting.installFlipboardShortcutFromBriefing
        ) {
            // The shortcut opens LaunchActivity in a new or reset task with activities above it
            // cleared, marked by the from_custom_shortcut extra.
            val shortcutIntent = Intent(context, LaunchActivity::class.java)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            shortcutIntent.putExtra("from_custom_shortcut", true)

            val addIntent = Intent("com.android.launcher.action.INSTALL_SHORTCUT")
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.resources.getString(R.string.briefing))
            addIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.appIcon)
            )
            context.sendBroadcast(addIntent)
            // Set right after sending, whether or not the launcher accepted the request.
            hasInstalledShortcut = true
        }
    }

    /**
     * Update the icon status according to user preference and briefing system settings.
     */
    @JvmStatic
    fun updateIconVisibility() {
        try {
            if (FlipboardManager.instance.isSignedIn()) {
                if (userWantsFlipboardIcon) {
                    val context = FlipboardManager.instance.appContext
                    if (!FlipboardManager.instance.isGuestMode()) {
                        createShortcutIfNeeded(context)
                    }
                    // Adjust icon visibility.
                    val isVisible = !isFlipboardAppInstalled(context) && !FlipboardManager.instance.isGuestMode() &&
                        AppConfig.configSetting.enableFlipboardIconInAppDrawerFromBriefing
                    val componentName = ComponentName(context.packageName, "flipboard.activities.LaunchActivityAliasForBriefing")
                    // When hidden, the alias returns to its manifest default state rather than
                    // being explicitly disabled. DONT_KILL_APP keeps the running process alive.
                    var newState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    if (isVisible) {
                        newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    }
                    context.packageManager.setComponentEnabledSetting(componentName, newState, PackageManager.DONT_KILL_APP)
                }
            }
        } catch (e: Exception) {
            // Any failure is reported as non-fatal instead of propagating to the caller.
            logNonFatal(e)
        }
    }

    fun isFlipboardAppInstalled(context: Context): Boolean {
        try {
            // Matches only an enabled application with that exact package name. Any error is
            // logged and treated as not installed.
            return context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).any {
                it.enabled && it.packageName == "flipboard.app"
            }
        } catch (e: Exception) {
            Log.d("Could not check flipboardAppIsInstalled()", e)
        }
        return false
    }
}
