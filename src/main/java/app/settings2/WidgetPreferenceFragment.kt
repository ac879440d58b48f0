/*
 * Builds the widget settings screen from two parts, added in order: an optional entry that asks
 * the launcher to pin the widget, and a group of radio buttons for the widget update interval.
 * Every interval button shares one Ref holder that records which button is checked, so a click can
 * uncheck the previous choice and then store the new interval in WidgetSettings.
 */
package app.settings2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.resources.StringRes
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent
import flipboard.widget.FlipboardWidgetManager.WidgetSettings
import flipboard.widget.FlipboardWidgetManager.WidgetSettings.UpdateInterval
import kotlin.jvm.internal.Ref
import util.PendingIntentFlags

class WidgetPreferenceFragment : PreferenceFragmentCompat() {
    private fun addLayout2(context: Context, screen: PreferenceScreen) {
        // On SDK levels below 26 the whole pin section, including its category, is left out, since
        // requestPinAppWidget and isRequestPinAppWidgetSupported are API 26 calls.
        if (Build.VERSION.SDK_INT < 26) {
            return
        }
        val category = FLPreferenceCategory(context)
        category.setCompact(true)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
        // The pin entry is shown only when the launcher reports pinning support, so the category
        // can stay empty.
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported) {
            // Add a preference to pin the widget to the home screen
            val preference = Preference(context)
            preference.setTitle(StringRes.pin_widget_title)
            preference.setOnPreferenceClickListener { requestPinWidget(context, appWidgetManager, it) }
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
    }

    private fun requestPinWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        preference: Preference
    ): Boolean {
        // Generate events for click
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.pin_widget_to_home)
        // The usage event is submitted on every click, before the pin request and whatever the
        // user then decides.
        usageEvent.submit()

        // Create a PendingIntent to be broadcast once the widget is pinned
        val flags = PendingIntentFlags.create(PendingIntent.FLAG_UPDATE_CURRENT, false)
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated clicks reuse one broadcast
        // PendingIntent rather than stacking new ones.
        val successCallback = PendingIntent.getBroadcast(
            context,
            0,
            // the widget's receiver and provider, by name: the widget itself is not in the tree yet
            Intent().setClassName(context, "flipboard.widget.FlipboardWidgetPinBroadcastReceiver"),
            flags
        )

        // Create and request confirmation for the pin widget request
        val myProvider = ComponentName(context, "flipboard.widget.FlipboardWidgetMedium")
        // The launcher shows its own confirmation, and successCallback is broadcast only if the
        // widget is actually pinned. Passing null sends no extra options.
        appWidgetManager.requestPinAppWidget(myProvider, null, successCallback)
        return true
    }

    private fun addUpdateIntervalPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(StringRes.widget_update_interval_title)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val settings = WidgetSettings
        // When no interval has ever been stored, NEVER is written first, so exactly one radio
        // button below starts checked.
        if (!settings.prefs.contains("pref_key_widget_update_interval_millis")) {
            settings.updateInterval = UpdateInterval.NEVER
        }

        // The Ref is shared by every interval listener's closure, so all of them see and update
        // the same currently checked button.
        val currentCheckedPreference = Ref.ObjectRef<Preference>()
        for (updateInterval in WidgetSettings.UpdateInterval.values()) {
            // Ensure the checked control has a check
            val preference = RadioButtonPreference(context).apply {
                setTitle(updateInterval.displayNameResId)
                isChecked = settings.updateInterval == updateInterval
            }
            if (preference.isChecked) {
                currentCheckedPreference.element = preference
            }
            // Each listener captures its own preference and interval, so a click knows which
            // option it stands for without looking them up.
            preference.setOnPreferenceClickListener { onUpdateIntervalSelected(currentCheckedPreference, preference, updateInterval, it) }
            preference.isIconSpaceReserved = false
            category.addPreference(preference)
        }
    }

    private fun onUpdateIntervalSelected(currentCheckedPreference: Ref.ObjectRef<Preference>, thisApply: RadioButtonPreference, updateInterval: WidgetSettings.UpdateInterval, clickedPreference: Preference): Boolean {
        // Clicking the button that is already checked skips the uncheck, but the interval is still
        // written again below.
        if (currentCheckedPreference.element != thisApply) {
            (currentCheckedPreference.element as CheckBoxPreference?)?.isChecked = false
            currentCheckedPreference.element = thisApply
        }
        // Returning true marks the click as handled once the new interval is stored in
        // WidgetSettings.
        WidgetSettings.updateInterval = updateInterval
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // The pin section is added before the interval category, so it appears first on the
        // screen.
        addLayout2(context, screen)
        addUpdateIntervalPreferences(context, screen)
        preferenceScreen = screen
    }
}
