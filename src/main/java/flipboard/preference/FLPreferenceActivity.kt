/*
 * Hosts the settings screens. The launch helpers put a TargetScreen ordinal in the intent, and
 * onCreate turns it back into an enum, sets the toolbar title and, on first creation only, shows
 * the matching preference fragment and logs an enter event. After that the title follows
 * navigation: opening a sub-screen sets it to the preference's title, and on the main screen it
 * returns to the settings title when the back stack empties. The current title is saved and
 * restored across recreation.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.settings2.AutoplaySettingsFragment
import app.settings2.EditionSettingsFragment
import app.settings2.PushNotificationSettingsFragment
import app.settings2.SettingsFragment
import app.settings2.WidgetPreferenceFragment
import app.ui.LocationPrompts

class FLPreferenceActivity : BaseActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    override lateinit var toolbar: FLToolbar

    override val screenName: String
        get() = "settings"

    /**
     * A back press first pops a fragment. True means the press was used; false means this handler
     * left it unhandled.
     */
    private fun handleBackPress(): Boolean {
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return false
    }

    /**
     * This only updates the title. Returning false leaves the fragment switch to the library's
     * default handling.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        toolbar.setTitle(pref.title)
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result goes to LocationPrompts, whatever its request code, tagged with
        // the "settings" source.
        LocationPrompts.handleResolutionResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_preference)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleTextSize()
        setToolbar(toolbar)
        addBackPressHandler { handleBackPress() }

        val screens = TargetScreen.values()
        // Missing extras, or a missing key, give Main. An out-of-range ordinal makes getOrNull
        // return null, which falls into the else branch just like Main. For example, 4 opens
        // RegionalEditions, while 7 gives null.
        val targetScreen = screens.getOrNull(intent.extras?.getInt(
                EXTRA_TARGET_SCREEN,
                TargetScreen.Main.ordinal
        ) ?: TargetScreen.Main.ordinal)
        when (targetScreen) {
            TargetScreen.RegionalEditions -> {
                toolbar.setTitle(StringRes.pref_title_regional_edition)
            }
            TargetScreen.ReduceDataUsage -> {
                toolbar.setTitle(StringRes.settings_label_reducedata)
            }
            TargetScreen.PushNotifications -> {
                toolbar.setTitle(StringRes.pref_title_push_notifications)
            }
            TargetScreen.Widget -> {
                toolbar.setTitle(StringRes.pref_title_widget_config)
            }
            else -> {
                toolbar.setTitle(StringRes.settings_title)
                // Only the main screen listens here. When popping empties the back stack, the
                // sub-screen title set in onPreferenceStartFragment is replaced by the settings
                // title again.
                supportFragmentManager.addOnBackStackChangedListener {
                    if (supportFragmentManager.backStackEntryCount == 0) {
                        toolbar.setTitle(StringRes.settings_title)
                    }
                }
            }
        }


        // On recreation the fragment manager restores the fragment itself, so a new fragment is
        // added, and the enter event logged, only on first creation.
        if (savedInstanceState == null) {
            val ft = supportFragmentManager.beginTransaction()
            val fragment: PreferenceFragmentCompat = when (targetScreen) {
                TargetScreen.RegionalEditions -> EditionSettingsFragment()
                TargetScreen.ReduceDataUsage -> AutoplaySettingsFragment()
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetPreferenceFragment()
                else -> SettingsFragment()
            }
            ft.replace(IdRes.fragment_container, fragment)
            ft.commit()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            // Restores the title saved in onSaveInstanceState. It may be a sub-screen's title
            // rather than the one set just above.
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.getTitle())
    }

    /**
     * Entries travel as ordinals in the intent, so reordering them changes which screen a given
     * number opens.
     */
    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions
    }

    companion object {
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"
        private const val SAVED_STATE_TITLE = "saved_state_title"

        private fun buildIntent(context: Context): Intent {
            val intent = Intent(context, FLPreferenceActivity::class.java)
            // NEW_TASK lets both launch helpers start the activity from a non-Activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(buildIntent(context))
        }


        @JvmStatic
        fun launchFor(context: Context, targetScreen: TargetScreen) {
            val intent = buildIntent(context)
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }
    }
}
