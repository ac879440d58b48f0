/*
 * Builds the main settings screen in code: seven preference categories are added to one screen in
 * a fixed order, and the screen is installed in onCreatePreferences. Most entries do one of three
 * things: open a sub-fragment named by class via setFragment, start an activity via setIntent, or
 * run a click listener. Which entries appear is decided once, at build time, from state such as
 * anonymous sign-in, restricted mode, debug build and consent rules. A shared-preference listener,
 * registered in onCreate and removed in onDestroy, refreshes the summaries of keyed entries when
 * their underlying settings change. The muted-author and content-guide summaries are refreshed by
 * their own callbacks instead.
 */
package app.settings2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import events.EditionChangedEvent
import app.resources.StringRes
import util.applySchedulers
import app.settings.ConsentManager
import app.settings.NavigationHelper
import app.ui.LocationPrompts
import app.ui.SupportHelper
import app.ui.ThemeManager
import app.ui.setTitleRes
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.model.ConfigEdition
import flipboard.preference.FLCheckBoxPreference
import flipboard.preference.FLPreference
import flipboard.preference.FLPreferenceCategory
import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentFactory
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Setting the file name before the screen is created makes the persistent preferences
        // built below, such as the "fullscreen" checkbox, read and write "flipboard_settings"
        // rather than the default shared preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Categories appear in the order they are added here, so reordering these calls reorders
        // the screen; the developer category comes last and appears only in debug builds.
        addAccountCategory(context, screen)
        addNotificationCategory(context, screen)
        addDisplayCategory(context, screen)
        addContentCategory(context, screen)
        addDataCategory(context, screen)
        addAboutCategory(context, screen)
        addDeveloperCategory(context, screen)

        preferenceScreen = screen
    }

    /**
     * Starts the sign-in or sign-up flow, but only when the host is a FlipboardActivity; any other
     * host, or a detached fragment, makes this a no-op. On a successful result it starts
     * LaunchActivity with NEW_TASK and CLEAR_TASK, which removes the current task, this settings
     * screen included, and starts the app again from its launch activity.
     */
    private fun showLoginDialog(isSigningUp: Boolean) {
        val activity = activity as? FlipboardActivity ?: return
        AccountLoginActivity.startLogin(
            activity,
            "settings",
            null,
            isSigningUp,
            false,
            false,
            false,
            false,
            1337
        ) {
            // The result can arrive after the fragment is detached; context is then null and the
            // result is dropped.
            context?.let { context ->
                if (it.isSuccess) {
                    val intent: Intent = LaunchActivity.createIntent(context, "settings")
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    private fun addDeveloperCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        // The method returns here outside debug builds, so every entry below is debug-only,
        // including "Ads", which is outside the inner isDebugBuild checks; a debug build shows all
        // six entries.
        if (!FlipboardManager.getInstance().isDebugBuild()) {
            return
        }
        val developerCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_developer)
            setIconSpaceReserved(false)
        }
        screen.addPreference(developerCategory)
        if (FlipboardManager.getInstance().isDebugBuild()) {
            developerCategory.addPreference(
                Preference(context).apply {
                    setTitle("Tools")
                    // setFragment stores only a class name, and a click asks the fragment's host
                    // to show a fragment of that class.
                    setFragment(InternalToolsFragment::class.java.name)
                    setIconSpaceReserved(false)
                }
            )

            developerCategory.addPreference(
                Preference(context).apply {
                    setTitle("Edu & Hints")
                    setFragment(ResetEduSettingsFragment::class.java.name)
                    setIconSpaceReserved(false)
                }
            )

        }
        developerCategory.addPreference(
            Preference(context).apply {
                setTitle("Ads")
                setFragment(
                    DevSettingsFragment::class.java.name
                )
                setIconSpaceReserved(false)
            }
        )

        if (FlipboardManager.getInstance().isDebugBuild()) {
            developerCategory.addPreference(
                Preference(context).apply {
                    setTitle("Labs")
                    setFragment(
                        AdvancedSettingsFragment::class.java.name
                    )
                    setIconSpaceReserved(false)
                }
            )

            developerCategory.addPreference(
                Preference(context).apply {
                    setTitle("Experiments")
                    setFragment(
                        SearchTopicsOverrideFragment::class.java.name
                    )
                    setIconSpaceReserved(false)
                }
            )
            developerCategory.addPreference(
                Preference(context).apply {
                    setTitle("Debug Logs")
                    setFragment(
                        DebugLogFragment::class.java.name
                    )
                    setIconSpaceReserved(false)
                }
            )
        }
    }

    private fun addAboutCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val aboutCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_about)
            setIconSpaceReserved(false)
        }
        screen.addPreference(aboutCategory)

        aboutCategory.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_support)
                setOnPreferenceClickListener {
                    // activity?.let makes a click that arrives while the fragment is detached do
                    // nothing.
                    activity?.let { activity -> SupportHelper.showSupport(activity) }
                    true
                }
                setIconSpaceReserved(false)
            }
        )

        aboutCategory.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_about_app)
                setSummary(
                    getString(StringRes.settings_version) + " " + FlipboardManager.getInstance().versionName() + ", " + FlipboardManager.getInstance().buildId()
                )
                // This entry has no click listener, so the default click handling starts
                // AboutActivity with this intent.
                setIntent(Intent(context, AboutActivity::class.java))
                setIconSpaceReserved(false)
            }
        )

        aboutCategory.addPreference(
            Preference(context).apply {
                setTitle(StringRes.privacy_policy)
                setOnPreferenceClickListener {
                    // The policy URL is read from the app config at click time, not when the
                    // screen is built, so the latest config value is used.
                    IntentFactory.openUrl(
                        requireActivity(),
                        getString(StringRes.privacy_policy),
                        AppConfig.getConfig().privacyPolicyURLString,
                        "settings"
                    )
                    true
                }
                setIconSpaceReserved(false)
            }
        )
    }

    /**
     * Signed-in users get the account and update-account entries. Anonymous users outside
     * restricted mode get sign-in, create-account and reset-data entries. Anonymous users in
     * restricted mode get no entries, leaving this category empty.
     */
    private fun addAccountCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val accountCategory = FLPreferenceCategory(context).apply {
            setCompact(true)
            setIconSpaceReserved(false)
        }
        screen.addPreference(accountCategory)

        // Account
        if (FlipboardManager.getInstance().user.isAnonymous) {
            if (!FlipboardManager.getInstance().isRestrictedMode()) {
                accountCategory.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_sign_in)
                        setSummary(StringRes.settings_sign_in_summary)
                        setOnPreferenceClickListener {
                            // false opens the sign-in flow; the create-account entry below passes
                            // true for sign-up.
                            showLoginDialog(false)
                            true
                        }
                        setIconSpaceReserved(false)
                    }
                )

                accountCategory.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_create_account)
                        setSummary(StringRes.settings_create_account_summary)
                        setOnPreferenceClickListener {
                            showLoginDialog(true)
                            true
                        }
                        setIconSpaceReserved(false)
                    }
                )

                accountCategory.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_reset_data)

                        // One enter event is logged when the dialog opens and one exit event when
                        // it is dismissed. Dismissal follows every close, whether by a button,
                        // back or an outside tap.
                        setOnPreferenceClickListener {
                            // show alert and collect usage events
                            val event = UsageEvent.create(
                                UsageEvent.EventAction.enter,
                                UsageEvent.EventCategory.alert
                            )
                            event[UsageEvent.CommonEventData.type] =
                                UsageEvent.EventDataType.reset_data_and_settings
                            event.submit(true)
                            // This local is created fresh on each click and captured by both the
                            // positive-button and the dismiss lambdas. The button handler runs
                            // before dismissal, so success is 1 only after confirming and 0 after
                            // cancel, back or an outside tap.
                            var positiveButtonTapped = false
                            MaterialAlertDialogBuilder(context)
                                .setTitleRes(StringRes.reset_data_dialog_title)
                                .setMessage(StringRes.reset_data_dialog_message)
                                .setPositiveButton(
                                    StringRes.reset_data_dialog_confirm
                                ) { dialog: DialogInterface?, which: Int ->
                                    positiveButtonTapped = true
                                    FlipboardManager.getInstance()
                                        .resetDataAndSettings(activity)
                                }
                                .setNegativeButton(StringRes.cancel, null)
                                .setOnDismissListener { dialog: DialogInterface? ->
                                    val exitAlertEvent = UsageEvent.create(
                                        UsageEvent.EventAction.exit,
                                        UsageEvent.EventCategory.alert
                                    )
                                    exitAlertEvent[UsageEvent.CommonEventData.type] =
                                        UsageEvent.EventDataType.reset_data_and_settings
                                    exitAlertEvent[UsageEvent.CommonEventData.success] =
                                        if (positiveButtonTapped) 1 else 0
                                    exitAlertEvent.submit(true)
                                }
                                .show()

                            // Returning true marks the click as handled, so no default navigation
                            // follows.
                            true
                        }
                        setIconSpaceReserved(false)
                    }
                )
            }
        } else {
            // Signed-in branch: one entry opens AccountFragment in place and the other starts
            // UpdateAccountActivity.
            accountCategory.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_account)
                    setFragment(AccountFragment::class.java.name)
                    setIconSpaceReserved(false)
                }
            )
            accountCategory.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_update_account)
                    setIntent(Intent(context, UpdateAccountActivity::class.java))
                    setIconSpaceReserved(false)
                }
            )
        }
    }

    /**
     * Despite its name, this category also holds the widget entry and at most one privacy entry.
     * The CCPA entry takes precedence, the GDPR entry is shown only when CCPA does not apply and
     * NavigationHelper allows it, and otherwise there is no privacy entry.
     */
    private fun addNotificationCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val notificationCategory = FLPreferenceCategory(context).apply {
            setCompact(true)
            setIconSpaceReserved(false)
        }
        screen.addPreference(notificationCategory)

        // Notifications
        if (AppConfig.getConfig().pushNotificationSettingsGrouped != null && FlipboardManager.getInstance()
                .user.getPushNotificationSubscriptions() != null
        ) {
            // Shown only when the grouped push settings config and the user's push subscriptions
            // are both non-null; if either is null, the notifications entry is left out.
            notificationCategory.addPreference(
                FLPreference(context).apply {
                    setTitle(StringRes.settings_notifications)
                    setFragment(PushNotificationSettingsFragment::class.java.name)
                    setFeatureId("537")
                    setIconSpaceReserved(false)
                }
            )
        }

        notificationCategory.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_widget)
                setFragment(WidgetPreferenceFragment::class.java.name)
                setIconSpaceReserved(false)
            }
        )

        if (ConsentManager.getCcpaApplies()) {
            notificationCategory.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_ccpa_privacy)
                    setOnPreferenceClickListener {
                        (activity as? FlipboardActivity)?.let { activity ->
                            ConsentManager.tryShowConsentPrivacyManager(activity)
                        }
                        true
                    }
                    setIconSpaceReserved(false)
                }
            )
        } else if (NavigationHelper.shouldShowPrivacySettings()) {
            notificationCategory.addPreference(
                Preference(context).apply {
                    setTitle(StringRes.settings_gdpr_privacy)
                    setOnPreferenceClickListener {
                        (activity as? FlipboardActivity)?.let { activity -> NavigationHelper.showPrivacySettings(activity) }
                        true
                    }
                    setIconSpaceReserved(false)
                }
            )
        }
    }

    /**
     * The display-mode entry is hidden in restricted mode and when display mode is locked; the
     * theme and fullscreen entries always appear.
     */
    private fun addDisplayCategory(
        context: Context,
        screen: PreferenceScreen
    ) {

        val displayCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_display)
            setIconSpaceReserved(false)
        }
        screen.addPreference(displayCategory)

        if (!FlipboardManager.getInstance().isRestrictedMode() && !FlipboardManager.getInstance().isDisplayModeLocked()) {
            displayCategory.addPreference(
                Preference(context).apply {
                    // The key lets preferenceListener find this entry for summary refreshes.
                    // setPersistent(false) means the entry stores no value of its own and only
                    // navigates.
                    setKey("pref_key_display_mode")
                    setPersistent(false)
                    setTitle(StringRes.settings_display_mode)
                    setSummary(DisplayModeFragment.Companion.displayModeSummaryRes())
                    setFragment(DisplayModeFragment::class.java.name)
                    setIconSpaceReserved(false)
                }
            )
        }

        // Night Mode
        displayCategory.addPreference(
            Preference(context).apply {
                // The key must match the one looked up for "pref_key_day_night_mode" changes in
                // preferenceListener, or the theme summary stops refreshing after a change in
                // ThemeFragment.
                setKey("pref_key_display_theme")
                setPersistent(false)
                setTitle(StringRes.settings_display_theme)
                setSummary(ThemeManager.getCurrentMode().displayNameResId)
                setFragment(ThemeFragment::class.java.name)
                setIconSpaceReserved(false)
            }
        )

        // Fullscreen
        displayCategory.addPreference(
            FLCheckBoxPreference(context).apply {
                // A checkbox toggles and persists its new value before this click listener runs,
                // so the stored "fullscreen" value is already updated when applyFullscreen is
                // called; it defaults to false.
                setKey("fullscreen")
                setTitle(StringRes.settings_fullscreen)
                setDefaultValue(false)
                setFeatureId("549")
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.applyFullscreen()
                    true
                }
                setIconSpaceReserved(false)
            }
        )
    }

    /**
     * Maps each changed key to the entry whose summary describes it. "mobile_data" goes to reduce
     * data usage, "pref_key_ngl_toggle" to display mode, "cache_size" and "cache_location" to
     * content cache, and "pref_key_day_night_mode" to theme. Other keys are ignored, and
     * findPreference returns null for an entry that was never added, such as display mode in
     * restricted mode. The listener is kept in a field because SharedPreferences holds registered
     * listeners only weakly, so an unreferenced lambda could be collected and stop firing.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, key: String? ->
            when (key) {
                "mobile_data" -> {
                    findPreference<Preference>(
                        "pref_key_reduce_data_usage"
                    )?.setSummary(AutoplaySettingsFragment.getCurrentDisplayNameResId())
                }

                "pref_key_ngl_toggle" -> {
                    findPreference<Preference>(
                        "pref_key_display_mode"
                    )?.setSummary(DisplayModeFragment.Companion.displayModeSummaryRes())
                }

                "cache_size", "cache_location" -> {
                    findPreference<Preference>(
                        "pref_key_content_cache"
                    )?.setSummary(
                        CacheSettingsFragment.summary
                    )
                }

                "pref_key_day_night_mode" -> {
                    findPreference<Preference>(
                        "pref_key_display_theme"
                    )?.setSummary(ThemeManager.getCurrentMode().displayNameResId)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration comes after super.onCreate, which builds the screen through
        // onCreatePreferences, so findPreference lookups in the listener have entries to find. The
        // listener watches both the global and the user preference files.
        AppPreferences.getGlobalPrefs()
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        AppPreferences.getUserPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // This must unregister from the same two files registered in onCreate, or the listener
        // stays attached after the fragment is gone.
        AppPreferences.getGlobalPrefs()
            .unregisterOnSharedPreferenceChangeListener(preferenceListener)
        AppPreferences.getUserPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    private fun addContentCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val contentCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_content)
            setIconSpaceReserved(false)
        }
        screen.addPreference(contentCategory)

        // The summary is recomputed when MuteActivity returns, whatever its result code or data,
        // because the callback ignores all three arguments.
        val mutedAuthorsPreference: Preference = Preference(context).apply {
            setTitle(StringRes.settings_muted_authors)
            setSummary(getMutedAuthorsSummary())
            setOnPreferenceClickListener {
                val activity = activity as? FlipboardActivity
                activity?.startActivityForResultWithCallback(
                    Intent(
                        context,
                        MuteActivity::class.java
                    ), MUTE_ACTIVITY_REQUEST_CODE
                ) { _, _, _ ->
                    setSummary(getMutedAuthorsSummary())
                }
                true
            }
            setIconSpaceReserved(false)
        }
        contentCategory.addPreference(mutedAuthorsPreference)
        val blockedAuthorsPreference: Preference = Preference(context).apply {
            setTitle(StringRes.settings_blocked_users)
            setIntent(
                Intent(
                    context,
                    ManageBlockedUsersActivity::class.java
                )
            )
            setIconSpaceReserved(false)
        }
        contentCategory.addPreference(blockedAuthorsPreference)
        // The location entry needs a FlipboardActivity host and the location feature enabled; the
        // cast inside the listener relies on the host type checked here at build time.
        if (activity is FlipboardActivity) {
            if (LocationPrompts.isLocationFeatureEnabled()) {
                val locationPreference: Preference = Preference(context).apply {
                    setTitle(StringRes.settings_location)
                    setOnPreferenceClickListener {
                        LocationPrompts.promptForLocation(
                            activity as FlipboardActivity,
                            "settings"
                        )
                        // Returning false lets default click handling continue, but this entry has
                        // no fragment or intent, so nothing more happens.
                        false
                    }
                    setIconSpaceReserved(false)
                }
                contentCategory.addPreference(locationPreference)
            }
        }
        val contentGuidePreference: FLPreference = FLPreference(context).apply {
            setTitle(StringRes.settings_content_guide)
            setFeatureId("394")
            setFragment(EditionSettingsFragment::class.java.name)

            // A fetch starts when the entry is built, and the entry has no summary until the first
            // emission. Each emission then sets the summary from ContentGuideStore.currentEdition,
            // on the schedulers chosen by applySchedulers.
            ContentGuideStore.fetchContentGuide().applySchedulers()
                .doOnNext { setSummary(getContentGuideSummary()) }
                .subscribe(EditionChangedEvent())
            setIconSpaceReserved(false)
        }

        contentCategory.addPreference(contentGuidePreference)
    }

    /**
     * A count of 0 gives the "none" text and 1 gives the singular format with 1; for example, 5
     * gives the plural format with 5, and any count other than 0 or 1 also takes the plural
     * branch.
     */
    private fun getMutedAuthorsSummary(): String? {
        val muteCount: Int =
            FlipboardManager.getInstance().user
                .userState.state.muteCount
        return when (muteCount) {
            0 -> getString(StringRes.settings_muted_authors_none)
            1 -> getString(StringRes.settings_muted_authors_singular_format, 1)
            else -> getString(StringRes.settings_muted_authors_plural_format, muteCount)
        }
    }

    /**
     * Falls back to the "none" text when there is no current edition or the edition has no display
     * name.
     */
    private fun getContentGuideSummary(): String? {
        val currentEdition: ConfigEdition? = ContentGuideStore.currentEdition
        return if (currentEdition != null && currentEdition.displayName != null) {
            currentEdition.displayName
        } else getString(StringRes.settings_content_guide_none)
    }

    private fun addDataCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val dataCategory = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_data)
            setIconSpaceReserved(false)
        }
        screen.addPreference(dataCategory)

        // Reduce Data Usage
        dataCategory.addPreference(
            Preference(context).apply {
                // Both data entries carry keys that preferenceListener looks up, so their
                // summaries follow "mobile_data" and cache setting changes.
                setKey("pref_key_reduce_data_usage")
                setPersistent(false)
                setTitle(StringRes.settings_reduce_data_usage)
                setSummary(AutoplaySettingsFragment.getCurrentDisplayNameResId())
                setFragment(AutoplaySettingsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
        )

        dataCategory.addPreference(
            FLPreference(context).apply {
                setKey("pref_key_content_cache")
                setPersistent(false)
                setTitle(StringRes.settings_content_cache)
                setSummary(CacheSettingsFragment.summary)
                setFragment(CacheSettingsFragment::class.java.name)
                setFeatureId("550")
                setIconSpaceReserved(false)
            }
        )
    }

    companion object {
        /**
         * Request code passed when starting MuteActivity from the muted-authors entry; it differs
         * from the code used for the login flow.
         */
        private const val MUTE_ACTIVITY_REQUEST_CODE = 1338
    }
}
