/*
 * Builds the full developer ad settings screen in code: a master enable-ads switch followed by
 * General, Flint, GAM and Amazon categories, each made dependent on that switch so turning it off
 * disables every control below it. Keyed switches and lists persist to the "flipboard_settings"
 * shared preferences file, and every list stores "-1" as its default "no override" choice. Unkeyed
 * entries delegate to AdOverrideSettings or AdUnitOverrides and refresh their summaries through
 * the private read helpers. The AdReportUrlStore companion keeps the last ad report URL in
 * AppPreferences.globalPrefs for the copy entry and shows debug toasts.
 */
package app.settings2

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdOverrideSettings
import flipboard.service.AdUnitOverrides
import flipboard.service.AppConfig
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import util.DisplayUtils

class DevSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Helper to persist and retrieve the last ad report S3 URL for copying in dev settings.
     */
    companion object AdReportUrlStore {
        /**
         * Backed by globalPrefs, not by the flipboard_settings file; the getter turns a missing or
         * null value into an empty string. The setter uses apply(), so the in-memory value changes
         * at once and the disk write happens later.
         */
        var lastAdReportUrl: String
            get() = AppPreferences.globalPrefs.getString("last_ad_report_url", "") ?: ""
            set(value) {
                AppPreferences.globalPrefs.edit().putString("last_ad_report_url", value).apply()
            }

        /** Shows [message] in a toast, for debug builds' ad reporting. */
        fun showDebugToast(message: String) {
            // Uses the application context, so it does not depend on this fragment existing, and
            // the toast is created and shown inside runOnMainThread rather than on the caller's
            // thread.
            val context = FlipboardManager.instance.appContext
            FlipboardManager.instance.runOnMainThread { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before the preferences below are created so the keyed ones bind to this
        // file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        // Main enable/disable switch
        val enableAdsSwitch = SwitchPreferenceCompat(context).apply {
            // Every category below names this key as its dependency, so this switch must already
            // be in the screen when they are added; setting a dependency on a key that cannot be
            // found fails with an IllegalStateException.
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }
        screen.addPreference(enableAdsSwitch)
        // Installed before the categories are built; preferences added to the screen afterwards
        // still appear.
        preferenceScreen = screen

        // General/common ad settings category
        addGeneralCategory(context, screen)

        // Flint ad-serving category
        addFlintCategory(context, screen)

        // GAM ad-serving category
        addGamCategory(context, screen)

        // Amazon APS category
        addAmazonCategory(context, screen)
    }

    /**
     * Each category follows the same order: it is added to the screen first, so it is attached
     * when its dependency is resolved, and then made dependent on the enable-ads switch. While
     * that switch is off the category and all of its children are disabled.
     */
    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        // Ad fetch toast
        val adFetchToastSwitch = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(adFetchToastSwitch)

        // Ad prep override (flipping)
        val adPrepFlipping = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            // The summary shows the label of the chosen entry rather than the stored value.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Prep Override (Flipping)")
            // The first label embeds the config value read when the screen is built, e.g. adPrep 3
            // gives "(No override, default: 3)", and picking it stores "-1", which is also the
            // default. Values are saved as strings, so this key holds "-1" or "0" to "9".
            entries = arrayOf("(No override, default: ${AppConfig.config.adPrep})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adPrepFlipping)

        // Ad prep override (NGL)
        val adPrepNgl = ListPreference(context).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Prep Override (NGL)")
            entries = arrayOf("(No override, default: ${AppConfig.config.adPrepNGL})", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adPrepNgl)

        // Ad insertion range override (Flipping)
        val adRangeFlipping = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Insertion Range Override (Flipping)")
            // The raise to at least 1 affects only the label: a config value of 0 is shown as
            // "default: 1", while the stored value for this entry stays "-1".
            entries = arrayOf("(No override, default: ${AppConfig.config.adInsertionRange.coerceAtLeast(1)})", "1", "2", "3", "4", "5")
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adRangeFlipping)

        // Ad insertion range override (NGL)
        val adRangeNgl = ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Ad Insertion Range Override (NGL)")
            entries = arrayOf("(No override, default: ${AppConfig.config.adInsertionRangeNGL.coerceAtLeast(1)})", "1", "2", "3", "4", "5")
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(adRangeNgl)

        // Copy last ad report S3 url
        val copyAdReportUrl = Preference(context).apply {
            title = "Copy the last ad report's S3 url"
            // Read once at build time, while the click reads the URL again, so a report saved
            // after the screen opened is copied even though the summary still shows the older URL,
            // or nothing if none was stored.
            summary = AdReportUrlStore.lastAdReportUrl
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                DisplayUtils.copyToClipboard(context, AdReportUrlStore.lastAdReportUrl)
                Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
                true
            }
        }
        category.addPreference(copyAdReportUrl)
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        // Flint base URL override
        val flintBaseUrlPref = Preference(context).apply {
            title = "Flint base URL"
            summary = AdOverrideSettings.flintBaseUrl
            setOnPreferenceClickListener {
                // The lambda first refreshes the summary from flintBaseUrl and then offers a
                // restart with this message; when it runs is decided by setFlintBaseUrl.
                AdOverrideSettings.setFlintBaseUrl(context) {
                    summary = AdOverrideSettings.flintBaseUrl
                    AppRestarter.showRestartDialog(context, "Flint base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(flintBaseUrlPref)

        // Ad override
        val adOverridePref = Preference(context).apply {
            title = "Ad override"
            // Same pattern as the base URL entry, but without the restart prompt.
            summary = readAdOverride()
            setOnPreferenceClickListener {
                AdOverrideSettings.setAdOverride(context) {
                    summary = readAdOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(adOverridePref)

        // Order override
        val orderOverridePref = Preference(context).apply {
            title = "Order override"
            summary = readOrderOverride()
            setOnPreferenceClickListener {
                AdOverrideSettings.setOrderOverride(context) {
                    summary = readOrderOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(orderOverridePref)

        // Persistent Video Ad Frequency Cap override
        val persistentVideoFrequencyCapPref = ListPreference(context).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDialogTitle("Persistent Video Ad Frequency Cap Override")
            // Values are seconds as strings: "0" is offered as disabling the cap and "3600" is one
            // hour. The first label adds an "s" to the config value, e.g. 30 gives "(No override,
            // default: 30s)".
            entries = arrayOf("(No override, default: ${AppConfig.config.showPersistentVideoTimeoutSeconds}s)", "Disable frequency cap", "30 seconds", "1 minute (60s)", "5 minutes (300s)", "1 hour (3600s)")
            entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
            setDefaultValue("-1")
            isIconSpaceReserved = false
        }
        category.addPreference(persistentVideoFrequencyCapPref)
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        // GAM direct request switch
        val gamDirectRequestSwitch = SwitchPreferenceCompat(context).apply {
            // Same key as the checkbox in AdOverrideSettingsFragment, and both fragments use
            // flipboard_settings, so the two screens show and change one stored boolean.
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        category.addPreference(gamDirectRequestSwitch)

        // GAM debug menu in Toolbar
        val gamToolbarDebugSwitch = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            setDefaultValue(false)
            // Runs before the new value is stored; returning true accepts the change, so it is
            // saved whatever the restart dialog then leads to.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showRestartDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(gamToolbarDebugSwitch)

        // GAM ad unit ID override
        val gamAdUnitPref = Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            summary = readGamAdUnitOverride()
            setOnPreferenceClickListener {
                AdUnitOverrides.setGamAdUnitId(context) {
                    summary = readGamAdUnitOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(gamAdUnitPref)

        // Pre-roll Ad Unit ID override
        val preRollAdUnitPref = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = readPreRollOverride()
            setOnPreferenceClickListener {
                AdUnitOverrides.setPreRollAdUnitId(context) {
                    summary = readPreRollOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(preRollAdUnitPref)

        // FLCPM override
        val flcpmPref = Preference(context).apply {
            title = "FLCPM Override"
            summary = readFlcpmOverride()
            setOnPreferenceClickListener {
                // Only this screen offers the FLCPM override; its summary is refreshed through the
                // same callback pattern as the other override entries.
                AdUnitOverrides.setFlcpmOverride(context) {
                    summary = readFlcpmOverride()
                }
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(flcpmPref)
    }

    private fun addAmazonCategory(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }
        screen.addPreference(category)
        category.dependency = "pref_key_enable_ads"

        // Amazon APS test mode
        val amazonApsTestModeSwitch = SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            // newValue arrives typed as Any, so the == true test picks "enabled" only for a
            // Boolean true and "disabled" otherwise.
            setOnPreferenceChangeListener { _, newValue ->
                AppRestarter.showRestartDialog(context, "Test mode ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        category.addPreference(amazonApsTestModeSwitch)
    }

    // Helper to read ad override
    private fun readAdOverride(): String {
        // Each read helper turns a null result into "(No override)", so every override entry shows
        // a label as its summary. They repeat the companion helpers of AdOverrideSettingsFragment,
        // and readFlcpmOverride exists only here.
        return AdOverrideSettings.getAdOverride() ?: "(No override)"
    }

    // Helper to read order override
    private fun readOrderOverride(): String {
        return AdOverrideSettings.getOrderOverride() ?: "(No override)"
    }

    // Helper to read gam ad unit override
    private fun readGamAdUnitOverride(): String {
        return AdUnitOverrides.getGamAdUnitId() ?: "(No override)"
    }

    // Helper to read pre-roll override
    private fun readPreRollOverride(): String {
        return AdUnitOverrides.getPreRollAdUnitId() ?: "(No override)"
    }

    // Helper to read flcpm override
    private fun readFlcpmOverride(): String {
        return AdUnitOverrides.getFlcpmOverride() ?: "(No override)"
    }
}
