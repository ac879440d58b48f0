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
import app.content.EditionChangedEvent
import app.resources.StringRes
import app.rx.withSchedulers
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
import s6.b_2

class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addAccountCategory(context, screen)
        addNotificationCategory(context, screen)
        addDisplayCategory(context, screen)
        addContentCategory(context, screen)
        addDataCategory(context, screen)
        addAboutCategory(context, screen)
        addDeveloperCategory(context, screen)

        preferenceScreen = screen
    }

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
            context?.let { context ->
                if (it.isSuccess()) {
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
        if (!FlipboardManager.getInstance().isInternalBuild()) {
            return
        }
        val developerCategory = PreferenceCategory(context).apply {
            O0(StringRes.settings_developer)
            B0(false)
        }
        screen.W0(developerCategory)
        if (FlipboardManager.getInstance().isInternalBuild()) {
            developerCategory.W0(
                Preference(context).apply {
                    P0("Tools")
                    y0(InternalToolsFragment::class.java.name)
                    B0(false)
                }
            )

            developerCategory.W0(
                Preference(context).apply {
                    P0("Edu & Hints")
                    y0(ResetEduSettingsFragment::class.java.name)
                    B0(false)
                }
            )

        }
        developerCategory.W0(
            Preference(context).apply {
                P0("Ads")
                y0(
                    DevSettingsFragment::class.java.name
                )
                B0(false)
            }
        )

        if (FlipboardManager.getInstance().isInternalBuild()) {
            developerCategory.W0(
                Preference(context).apply {
                    P0("Labs")
                    y0(
                        AdvancedSettingsFragment::class.java.name
                    )
                    B0(false)
                }
            )

            developerCategory.W0(
                Preference(context).apply {
                    P0("Experiments")
                    y0(
                        SearchTopicsOverrideFragment::class.java.name
                    )
                    B0(false)
                }
            )
            developerCategory.W0(
                Preference(context).apply {
                    P0("Debug Logs")
                    y0(
                        DebugLogFragment::class.java.name
                    )
                    B0(false)
                }
            )
        }
    }

    private fun addAboutCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val aboutCategory = PreferenceCategory(context).apply {
            O0(StringRes.settings_about)
            B0(false)
        }
        screen.W0(aboutCategory)

        aboutCategory.W0(
            Preference(context).apply {
                O0(StringRes.settings_support)
                setOnPreferenceClickListener {
                    activity?.let { activity -> SupportHelper.showSupport(activity) }
                    true
                }
                B0(false)
            }
        )

        aboutCategory.W0(
            Preference(context).apply {
                O0(StringRes.settings_about_app)
                M0(
                    getString(StringRes.settings_version) + " " + FlipboardManager.getInstance().getVersionName() + ", " + FlipboardManager.getInstance().getVersionCode()
                )
                setIntent(Intent(context, AboutActivity::class.java))
                B0(false)
            }
        )

        aboutCategory.W0(
            Preference(context).apply {
                O0(StringRes.privacy_policy)
                setOnPreferenceClickListener {
                    IntentFactory.openUrl(
                        context,
                        getString(StringRes.privacy_policy),
                        AppConfig.getConfig().privacyPolicyURLString,
                        "settings"
                    )
                    true
                }
                B0(false)
            }
        )
    }

    private fun addAccountCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val accountCategory = FLPreferenceCategory(context).apply {
            setTitleHidden(true)
            B0(false)
        }
        screen.W0(accountCategory)

        // Account
        if (FlipboardManager.getInstance().getUser().isAnonymous()) {
            if (!FlipboardManager.getInstance().isRestrictedMode()) {
                accountCategory.W0(
                    Preference(context).apply {
                        O0(StringRes.settings_sign_in)
                        L0(StringRes.settings_sign_in_summary)
                        setOnPreferenceClickListener {
                            showLoginDialog(false)
                            true
                        }
                        B0(false)
                    }
                )

                accountCategory.W0(
                    Preference(context).apply {
                        O0(StringRes.settings_create_account)
                        L0(StringRes.settings_create_account_summary)
                        setOnPreferenceClickListener {
                            showLoginDialog(true)
                            true
                        }
                        B0(false)
                    }
                )

                accountCategory.W0(
                    Preference(context).apply {
                        O0(StringRes.settings_reset_data)

                        setOnPreferenceClickListener {
                            // show alert and collect usage events
                            val event = UsageEvent.create(
                                UsageEvent.EventAction.enter,
                                UsageEvent.EventCategory.alert
                            )
                            event[UsageEvent.CommonEventData.type] =
                                UsageEvent.EventDataType.reset_data_and_settings
                            event.submit(true)
                            var positiveButtonTapped = false
                            b_2(context)
                                .setTitleRes(StringRes.reset_data_dialog_title)
                                .f(StringRes.reset_data_dialog_message)
                                .setPositiveButton(
                                    StringRes.reset_data_dialog_confirm
                                ) { dialog: DialogInterface?, which: Int ->
                                    positiveButtonTapped = true
                                    FlipboardManager.getInstance()
                                        .resetDataAndSettings(activity)
                                }
                                .setNegativeButton(StringRes.cancel, null)
                                .K { dialog: DialogInterface? ->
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
                                .t()

                            true
                        }
                        B0(false)
                    }
                )
            }
        } else {
            accountCategory.W0(
                Preference(context).apply {
                    O0(StringRes.settings_account)
                    y0(AccountFragment::class.java.name)
                    B0(false)
                }
            )
            accountCategory.W0(
                Preference(context).apply {
                    O0(StringRes.settings_update_account)
                    setIntent(Intent(context, UpdateAccountActivity::class.java))
                    B0(false)
                }
            )
        }
    }

    private fun addNotificationCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val notificationCategory = FLPreferenceCategory(context).apply {
            setTitleHidden(true)
            B0(false)
        }
        screen.W0(notificationCategory)

        // Notifications
        if (AppConfig.getConfig().pushNotificationSettingsGrouped != null && FlipboardManager.getInstance()
                .getUser().getNotificationSettings() != null
        ) {
            notificationCategory.W0(
                FLPreference(context).apply {
                    O0(StringRes.settings_notifications)
                    y0(PushNotificationSettingsFragment::class.java.name)
                    setFeatureId("537")
                    B0(false)
                }
            )
        }

        notificationCategory.W0(
            Preference(context).apply {
                O0(StringRes.settings_widget)
                y0(WidgetPreferenceFragment::class.java.name)
                B0(false)
            }
        )

        if (ConsentManager.getCcpaApplies()) {
            notificationCategory.W0(
                Preference(context).apply {
                    O0(StringRes.settings_ccpa_privacy)
                    setOnPreferenceClickListener {
                        (activity as? FlipboardActivity)?.let { activity ->
                            ConsentManager.tryShowConsentPrivacyManager(activity)
                        }
                        true
                    }
                    B0(false)
                }
            )
        } else if (NavigationHelper.shouldShowPrivacySettings()) {
            notificationCategory.W0(
                Preference(context).apply {
                    O0(StringRes.settings_gdpr_privacy)
                    setOnPreferenceClickListener {
                        (activity as? FlipboardActivity)?.let { activity -> NavigationHelper.showPrivacySettings(activity) }
                        true
                    }
                    B0(false)
                }
            )
        }
    }

    private fun addDisplayCategory(
        context: Context,
        screen: PreferenceScreen
    ) {

        val displayCategory = PreferenceCategory(context).apply {
            O0(StringRes.settings_display)
            B0(false)
        }
        screen.W0(displayCategory)

        if (!FlipboardManager.getInstance().isRestrictedMode() && !FlipboardManager.getInstance().isDisplayModeLocked()) {
            displayCategory.W0(
                Preference(context).apply {
                    D0("pref_key_display_mode")
                    J0(false)
                    O0(StringRes.settings_display_mode)
                    L0(DisplayModeFragment.Companion.displayModeSummaryRes())
                    y0(DisplayModeFragment::class.java.name)
                    B0(false)
                }
            )
        }

        // Night Mode
        displayCategory.W0(
            Preference(context).apply {
                D0("pref_key_display_theme")
                J0(false)
                O0(StringRes.settings_display_theme)
                L0(ThemeManager.getCurrentMode().displayNameResId)
                y0(ThemeFragment::class.java.name)
                B0(false)
            }
        )

        // Fullscreen
        displayCategory.W0(
            FLCheckBoxPreference(context).apply {
                D0("fullscreen")
                O0(StringRes.settings_fullscreen)
                u0(false)
                setFeatureId("549")
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.applyFullscreen()
                    true
                }
                B0(false)
            }
        )
    }

    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, key: String? ->
            when (key) {
                "mobile_data" -> {
                    findPreference<Preference>(
                        "pref_key_reduce_data_usage"
                    )?.L0(AutoplaySettingsFragment.Companion.dataUsageSummaryRes())
                }

                "pref_key_ngl_toggle" -> {
                    findPreference<Preference>(
                        "pref_key_display_mode"
                    )?.L0(DisplayModeFragment.Companion.displayModeSummaryRes())
                }

                "cache_size", "cache_location" -> {
                    findPreference<Preference>(
                        "pref_key_content_cache"
                    )?.M0(
                        CacheSettingsFragment.Companion.cacheSummary()
                    )
                }

                "pref_key_day_night_mode" -> {
                    findPreference<Preference>(
                        "pref_key_display_theme"
                    )?.L0(ThemeManager.getCurrentMode().displayNameResId)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.getGlobalPrefs()
            .registerOnSharedPreferenceChangeListener(preferenceListener)
        AppPreferences.getUserPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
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
            O0(StringRes.settings_content)
            B0(false)
        }
        screen.W0(contentCategory)

        val mutedAuthorsPreference: Preference = Preference(context).apply {
            O0(StringRes.settings_muted_authors)
            M0(getMutedAuthorsSummary())
            setOnPreferenceClickListener {
                val activity = activity as? FlipboardActivity
                activity?.startActivityForResultWithCallback(
                    Intent(
                        context,
                        MuteActivity::class.java
                    ), MUTE_ACTIVITY_REQUEST_CODE
                ) { _, _, _ ->
                    M0(getMutedAuthorsSummary())
                }
                true
            }
            B0(false)
        }
        contentCategory.W0(mutedAuthorsPreference)
        val blockedAuthorsPreference: Preference = Preference(context).apply {
            O0(StringRes.settings_blocked_users)
            setIntent(
                Intent(
                    context,
                    ManageBlockedUsersActivity::class.java
                )
            )
            B0(false)
        }
        contentCategory.W0(blockedAuthorsPreference)
        if (activity is FlipboardActivity) {
            if (LocationPrompts.isLocationFeatureEnabled()) {
                val locationPreference: Preference = Preference(context).apply {
                    O0(StringRes.settings_location)
                    setOnPreferenceClickListener {
                        LocationPrompts.promptForLocation(
                            activity as FlipboardActivity,
                            "settings"
                        )
                        false
                    }
                    B0(false)
                }
                contentCategory.W0(locationPreference)
            }
        }
        val contentGuidePreference: FLPreference = FLPreference(context).apply {
            O0(StringRes.settings_content_guide)
            setFeatureId("394")
            y0(EditionSettingsFragment::class.java.name)

            withSchedulers(ContentGuideStore.fetchContentGuide())
                .E { M0(getContentGuideSummary()) }
                .d(EditionChangedEvent())
            B0(false)
        }

        contentCategory.W0(contentGuidePreference)
    }

    private fun getMutedAuthorsSummary(): String? {
        val muteCount: Int =
            FlipboardManager.getInstance().getUser()
                .getMuteList().state.muteCount
        return when (muteCount) {
            0 -> getString(StringRes.settings_muted_authors_none)
            1 -> getString(StringRes.settings_muted_authors_singular_format, 1)
            else -> getString(StringRes.settings_muted_authors_plural_format, muteCount)
        }
    }

    private fun getContentGuideSummary(): String? {
        val currentEdition: ConfigEdition? = ContentGuideStore.getCurrentEdition()
        return if (currentEdition != null && currentEdition.displayName != null) {
            currentEdition.displayName
        } else getString(StringRes.settings_content_guide_none)
    }

    private fun addDataCategory(
        context: Context,
        screen: PreferenceScreen
    ) {
        val dataCategory = PreferenceCategory(context).apply {
            O0(StringRes.settings_data)
            B0(false)
        }
        screen.W0(dataCategory)

        // Reduce Data Usage
        dataCategory.W0(
            Preference(context).apply {
                D0("pref_key_reduce_data_usage")
                J0(false)
                O0(StringRes.settings_reduce_data_usage)
                L0(AutoplaySettingsFragment.Companion.dataUsageSummaryRes())
                y0(AutoplaySettingsFragment::class.java.name)
                B0(false)
            }
        )

        dataCategory.W0(
            FLPreference(context).apply {
                D0("pref_key_content_cache")
                J0(false)
                O0(StringRes.settings_content_cache)
                M0(CacheSettingsFragment.Companion.cacheSummary())
                y0(CacheSettingsFragment::class.java.name)
                setFeatureId("550")
                B0(false)
            }
        )
    }

    companion object {
        private const val MUTE_ACTIVITY_REQUEST_CODE = 1338
    }
}
