/*
 * Builds notification switches in "content" and "social" categories taken from app config, backed
 * by a subscription map fetched from the user when the fragment is constructed. Clicking a switch
 * only edits that map in memory and logs a subscribe or unsubscribe usage event. The map is sent
 * back to the user object once, in onDestroy, and only if some switch was clicked. onCreate logs
 * an enter event for the notification settings screen.
 */
package app.settings2

import android.os.Bundle
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import app.resources.StringRes
import java.util.Locale

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Any click sets this, even if toggling twice returns a switch to its original state.
     */
    private var hasChanges: Boolean = false
    /**
     * This field initializer runs at construction, before onCreate. The same map is changed by the
     * click listeners and later passed back in onDestroy.
     */
    private val subscriptionSettings = FlipboardManager.instance.user.getPushNotificationSubscriptions()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val pushNotificationSettingsGrouped = AppConfig.getConfig().pushNotificationSettingsGrouped
        // Without grouped config the screen stays empty. Each category is also skipped on its own
        // when its list is null or empty.
        if (pushNotificationSettingsGrouped != null) {
            addSettingsCategory(
                screen,
                StringRes.push_notification_group_content,
                pushNotificationSettingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addSettingsCategory(
                screen,
                StringRes.push_notification_group_social,
                pushNotificationSettingsGrouped.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }

        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        )
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()
    }

    override fun onDestroy() {
        // Only push the subscription map back when a switch was toggled
        if (hasChanges) {
            // Changes are sent only when the fragment is destroyed, not when it is paused or
            // hidden.
            FlipboardManager.instance.user.updatePushNotificationSubscriptions(subscriptionSettings)
        }
        super.onDestroy()
    }

    /**
     * The category header is added only when at least one setting follows, so there are no empty
     * headers.
     */
    private fun addSettingsCategory(screen: PreferenceScreen, title: Int, settings: List<String>?) {
        if (settings.isNullOrEmpty()) {
            return
        }
        val category = PreferenceCategory(screen.context)
        category.setTitle(title)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        for (setting in settings) {
            val preference = SwitchPreferenceCompat(screen.context)
            // This title is also used to build the usage event type below.
            preference.title = FlipboardManager.instance.getPushNotificationSettingTitle(setting)
            // A setting missing from the map, or a null map, shows as off.
            preference.isChecked = subscriptionSettings?.get(setting) ?: false
            // androidx calls onClick, which flips the switch, before this listener runs, so
            // isChecked already holds the new state.
            preference.setOnPreferenceClickListener {
                // If the map is null nothing is recorded, but hasChanges still becomes true.
                subscriptionSettings?.put(setting, preference.isChecked)
                hasChanges = true
                // The event type is the lowercased title with spaces turned into underscores, so
                // "Breaking News" becomes "breaking_news".
                UsageEvent.create(
                    if (preference.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                    UsageEvent.EventCategory.push_message
                )
                    .set(UsageEvent.CommonEventData.type, preference.title.toString().lowercase(Locale.ROOT).replace(" ", "_"))
                    .submit()
                // Returning true marks the click as handled.
                true
            }
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
    }
}
