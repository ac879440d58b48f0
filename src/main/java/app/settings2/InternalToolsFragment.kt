/*
 * Builds a developer-only settings screen in code, with no XML, from seven preference categories
 * that read and write shared preferences or hand off to app managers such as the locale, base-URL,
 * consent and template managers. onCreatePreferences names the preferences file, creates an empty
 * screen, lets each add-method append one category, and then attaches the screen. Many items show
 * a restart dialog after their change takes effect. One item asks for a number and stores it, then
 * opens the fetched section on a coroutine scope tied to the fragment. That scope runs on the main
 * thread, its fetch block is launched on IO, and its job is cancelled in onDestroy.
 */
package app.settings2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.dialogs.ProgressDialog
import app.notifications.PushNotificationHelper
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.settings.ConsentManager
import app.settings.LocaleManager
import app.settings.NavigationHelper
import util.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionLinkRouter
import flipboard.gui.section.SectionTemplateManager
import flipboard.model.NotificationMessage
import flipboard.service.AppPreferences
import flipboard.service.FlapBaseUrlManager
import flipboard.service.FlipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InternalToolsFragment : PreferenceFragmentCompat() {

    /**
     * Builds the internal tools preference screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Must be set before any keyed preference is created and bound, so that their stored
        // values and defaults go to this named file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        // The screen starts empty; each add-method below attaches one category with its items.
        val screen = preferenceManager.createPreferenceScreen(context)

        // Create preference categories with all settings
        addServerSettings(context, screen)
        // The call order fixes the on-screen order of categories: Server, Localization, General,
        // Feeds, Push Notifications, Consent, GDPR Consent. This differs from the order in which
        // the methods are declared.
        addLocalizationSettings(context, screen)
        addGeneralSettings(context, screen)
        addFeedSettings(context, screen)
        addPushNotificationSettings(context, screen)
        addConsentSettings(context, screen)
        addGdprConsentSettings(context, screen)

        // Attaching the screen is what makes the fragment show and bind everything built above.
        setPreferenceScreen(screen)
    }

    /**
     * Server-related settings including Flap base URL, server tracing, and request logs
     */
    private fun addServerSettings(context: Context, screen: androidx.preference.PreferenceScreen) {
        val serverCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
        }
        screen.addPreference(serverCategory)

        // Flap base URL
        val flapBaseUrlPreference = Preference(context).apply {
            title = "Flap base URL"
            // The summary is read once at build time and refreshed only inside the chooser
            // callback below.
            summary = FlapBaseUrlManager.baseUrl
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The callback runs after the chooser applies a choice, so the summary is re-read
                // from the manager before the restart prompt appears.
                FlapBaseUrlManager.showBaseUrlChooser(context) {
                    summary = FlapBaseUrlManager.baseUrl
                    AppRestarter.showRestartDialog(context, "Flap base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        }
        serverCategory.addPreference(flapBaseUrlPreference)

        // Force enable server tracing
        val forceEnableServerTracePreference = SwitchPreferenceCompat(context).apply {
            // The same key is read by isForceEnableServerTracing in the companion, with the same
            // false default, so the switch and the getter agree before the first toggle.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        serverCategory.addPreference(forceEnableServerTracePreference)

        val requestLogPref = Preference(context).apply {
            title = "Request Logs"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Opens a generic fragment host with a title, a numeric selector and a source tag;
                // the meaning of the number lives in GenericFragmentActivity.
                startActivity(
                    GenericFragmentActivity.newIntent(
                        context,
                        "Request Logs",
                        3,
                        "settings"
                    )
                )
                true
            }
            isIconSpaceReserved = false
        }
        serverCategory.addPreference(requestLogPref)
    }

    /**
     * Localization settings including locale override
     */
    private fun addLocalizationSettings(
        context: Context,
        screen: androidx.preference.PreferenceScreen
    ) {
        val localizationCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
        }
        screen.addPreference(localizationCategory)

        val localeOverridePreference = Preference(context).apply {
            title = "Locale Override"
            // Same rule as getLocaleSummary: an explicit override wins; otherwise the system
            // locale name is shown with a note that it follows the system.
            summary = LocaleManager.localeOverride
                ?: "${LocaleManager.systemLocaleName} (following system locale)"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The locale is captured before the picker opens, so the callback can tell a real
                // change from re-picking the same value. For example, if it was en and en is
                // picked again, no restart dialog appears.
                val currentLocale = LocaleManager.currentLocale
                LocaleManager.showLocalePicker(context) {
                    // Uses the companion helper, so the refreshed text matches the initial summary
                    // logic.
                    summary = getLocaleSummary()
                    if (LocaleManager.currentLocale != currentLocale) {
                        AppRestarter.showRestartDialog(context, "Locale changed")
                    }
                }
                true
            }
            isIconSpaceReserved = false
        }
        localizationCategory.addPreference(localeOverridePreference)
    }

    /**
     * General app settings including app mode, crash tools, and developer tools
     */
    private fun addGeneralSettings(context: Context, screen: androidx.preference.PreferenceScreen) {
        val generalCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        screen.addPreference(generalCategory)

        // The override for the application mode; a change asks for a restart.
        val override = ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            entries = arrayOf(
                "(Auto-detect)",
                "Phone",
                "Tablet"
            )
            // The values equal the display labels, so the stored string is the label itself. The
            // default is "(Auto-detect)".
            entryValues = entries
            setDefaultValue(entries[0])
            onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    val oldValue = AppPreferences.getGlobalPrefs()
                        .getString("pref_app_mode_override", null)
                    // A change listener runs before the new value is persisted, so the stored
                    // value read here is still the old one. The restart prompt appears only on a
                    // real change, and returning true lets the new value be saved.
                    if (newValue != oldValue) {
                        AppRestarter.showRestartDialog(context, "Application Mode Changed")
                    }
                    true
                }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(override)

        val pref = Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"
            // Deliberately throws from the click handler to crash the app on demand.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { throw RuntimeException("Test crash") }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(pref)

        val locationPref = SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"
            // A switch click always flips the value, so every change prompts a restart.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, _ ->
                AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(locationPref)

        val viewDialogs = Preference(context).apply {
            title = "Dialog Viewer"
            // No click listener is set; opening DialogViewerFragment relies on the host's handling
            // of a preference's fragment attribute.
            fragment = DialogViewerFragment::class.java.name
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(viewDialogs)

        val jiraAttachmentPref = Preference(context).apply {
            title = "Jira Selected Section attachment viewer"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The last submitted number pre-fills the field. It defaults to an empty string on
                // first use and is saved in openJiraSection.
                val lastJiraNum =
                    AppPreferences.getGlobalPrefs().getString("pref_default_jira_number", "")
                val dialogView = View.inflate(context, LayoutRes.dialog_jira_number, null)
                val jiraNumberEditText = dialogView.findViewById<EditText>(IdRes.jira_number_edit_text)
                // Limits the field to a numeric keyboard; the text is still trimmed before use.
                jiraNumberEditText.inputType = InputType.TYPE_CLASS_NUMBER
                jiraNumberEditText.setText(lastJiraNum)
                // Both buttons pass the same trimmed input and differ only in the carousel flag.
                // Cancel just closes the dialog.
                val dialog = MaterialAlertDialogBuilder(context)
                    .setUpperTitle("Enter Jira number")
                    .setView(dialogView)
                    .setPositiveButton("Open") { _, _ ->
                        openJiraSection(jiraNumberEditText.text.toString().trim(), false)
                    }
                    .setNeutralButton("Open in HomeCarousel") { _, _ ->
                        openJiraSection(jiraNumberEditText.text.toString().trim(), true)
                    }
                    .setNegativeButton(StringRes.cancel, null)
                    .create()
                // Set before show so the keyboard opens with the dialog; focus is then requested
                // on the field.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.show()
                jiraNumberEditText.requestFocus()
                true
            }
            isIconSpaceReserved = false
        }
        generalCategory.addPreference(jiraAttachmentPref)

    }

    /**
     * GDPR consent settings
     */
    private fun addGdprConsentSettings(
        context: Context,
        screen: androidx.preference.PreferenceScreen
    ) {
        val gdprCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
        }
        screen.addPreference(gdprCategory)

        val gdprOverridePref = ListPreference(context).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            // Labels come from the enum's display names, while the stored values are ordinals as
            // strings. Reordering or inserting enum constants would therefore change the meaning
            // of values already stored.
            entries = NavigationHelper.GdprOverride.values().map { it.displayName }.toTypedArray()
            entryValues =
                NavigationHelper.GdprOverride.values().map { it.ordinal.toString() }.toTypedArray()
            // The default is the NO_OVERRIDE ordinal, so an unset preference maps to that
            // constant.
            setDefaultValue(NavigationHelper.GdprOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprOverridePref)

        val gdprUseStagingEnvironment = CheckBoxPreference(context).apply {
            key = "pref_key_use_gdpr_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprUseStagingEnvironment)

        val gdprClearConsentPref = Preference(context).apply {
            title = "Clear all GDPR consent data"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Clears stored GDPR consent through NavigationHelper, then offers a restart.
                NavigationHelper.clearConsentData(context)
                AppRestarter.showRestartDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        }
        gdprCategory.addPreference(gdprClearConsentPref)
    }

    /**
     * Feed-related settings including section template forcing
     */
    private fun addFeedSettings(context: Context, screen: androidx.preference.PreferenceScreen) {
        val feedCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        screen.addPreference(feedCategory)

        val forceTemplatePref = Preference(context).apply {
            title = "Force section template (temporarily)"
            // Reads the currently forced template once to build the initial summary, falling back
            // to "(Not forced)" when none is set.
            val template = SectionTemplateManager.forcedTemplate
            summary = template?.name ?: "(Not forced)"

            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The picker's callback value becomes the summary directly.
                SectionTemplateManager.showTemplatePicker(context) { template ->
                    summary = template
                }
                true
            }
            isIconSpaceReserved = false
        }
        feedCategory.addPreference(forceTemplatePref)
    }

    /**
     * Consent-related settings for privacy compliance
     */
    private fun addConsentSettings(context: Context, screen: androidx.preference.PreferenceScreen) {
        val consentCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        screen.addPreference(consentCategory)

        val ccpaPref = ListPreference(context).apply {
            key = "pref_key_override_enable_ccpa_consent"
            title = "Override enable CCPA consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable CCPA consent"
            // Same scheme as the GDPR override: display names as labels, enum ordinals as stored
            // strings, and NO_OVERRIDE as the default. The same ordering caution applies.
            entries = ConsentManager.CcpaOverride.values().map { it.displayName }.toTypedArray()
            entryValues =
                ConsentManager.CcpaOverride.values().map { it.ordinal.toString() }.toTypedArray()
            setDefaultValue(ConsentManager.CcpaOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        }
        consentCategory.addPreference(ccpaPref)

        val useStagingEnvironment = CheckBoxPreference(context).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        consentCategory.addPreference(useStagingEnvironment)

        val clearConsentPref = Preference(context).apply {
            title = "Clear all consent data"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Clears stored consent preferences through ConsentManager before prompting a
                // restart.
                ConsentManager.clearConsentPreferences(context)
                AppRestarter.showRestartDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        }
        consentCategory.addPreference(clearConsentPref)
    }

    /**
     * Push notification related settings
     */
    private fun addPushNotificationSettings(
        context: Context,
        screen: androidx.preference.PreferenceScreen
    ) {
        val pushCategory = androidx.preference.PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
        }
        screen.addPreference(pushCategory)

        // pref for mocking a push
        val mockPushNotification = Preference(context).apply {
            title = "Mock push notification"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // Builds a fixed sample social notification addressed to the current user's uid
                // and shows it locally through PushNotificationHelper. No server is involved.
                val msg = NotificationMessage().apply {
                    uid =
                        FlipboardManager.instance.currentUser.uid
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            // The actor is a placeholder with uid 0 and fixed name and image
                            // values.
                            uid = 0
                            name = "Somebody"
                            image =
                                "https://about.example/wp-content/themes/app/images/logo-new-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                }
                PushNotificationHelper.show(context, msg)
                true
            }
            isIconSpaceReserved = false
        }
        pushCategory.addPreference(mockPushNotification)

        val mockPushStoryNotification = Preference(context).apply {
            title = "Mock push notification story"
            onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // A story-style sample with a title, alert text, small image and action URL. The
                // URL is passed as-is to the notification.
                val msg = NotificationMessage().apply {
                    uid = FlipboardManager.instance.currentUser.uid
                    title = "Ukraine Crisis"
                    alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                    smallImage = "https://cdn.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
                    actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
                    usage_event_type = "fl.soc.addedpost"
                }
                PushNotificationHelper.show(context, msg)
                true
            }
            isIconSpaceReserved = false
        }
        pushCategory.addPreference(mockPushStoryNotification)
    }

    /**
     * Cancels the coroutines started by this fragment.
     */
    override fun onDestroy() {
        // Cancels every coroutine launched on scope, including an in-flight section fetch, before
        // the fragment goes away.
        job.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * A computed getter, so each access reads the current global preference instead of a
         * cached value.
         */
        val isForceEnableServerTracing: Boolean
            get() = AppPreferences.getGlobalPrefs()
                .getBoolean("force_enable_server_tracing", false)

        /**
         * Returns the override when it is set; otherwise, for example, a system locale named en_US
         * yields "en_US (following system locale)".
         */
        internal fun getLocaleSummary(): String {
            return LocaleManager.localeOverride
                ?: (LocaleManager.systemLocaleName + " (following system locale)")
        }
    }

    private fun openJiraSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        // The progress dialog is shown before the async work starts. The coroutine is given the
        // dialog so it can dismiss it on success or failure.
        val progressDialog = ProgressDialog(
            activity,
            "Just wait ⏳"
        )
        progressDialog.show()
        // Saves the input so the next entry dialog pre-fills it, even if opening the section later
        // fails. An empty input is saved and passed on unchanged.
        val settings = AppPreferences.getGlobalPrefs().edit()
        settings.putString("pref_default_jira_number", jiraNumberInput)
        settings.apply()

        // The block is launched on IO rather than the scope's main dispatcher. Code inside it that
        // touches the UI must switch back, as showToastOnMainThread does.
        scope.launch(
            Dispatchers.IO,
            block = TryOpenDebugSectionCoroutine(
                jiraNumberInput,
                this,
                progressDialog,
                isInHomeCarousel
            )
        )
    }

    /**
     * A SupervisorJob keeps one failed child from cancelling the others or the scope. onDestroy
     * cancels the job, which ends all of them.
     */
    private val job = SupervisorJob()
    /**
     * The scope defaults to the main thread; it is used only through openJiraSection.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Fetches the selected section from the given URL and opens it as a synthetic debug section.
     */
    internal suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        dialog: Dialog,
        isInHomeCarousel: Boolean
    ) {
        // Any failure in the fetch, link creation or opening lands in the catch block, which shows
        // the error message and still dismisses the progress dialog.
        try {
            val debugSection =
                FlipboardManager.instance.jiraClientProvider.issueFetcher.getIssue(selectedSectionJsonUrl)
            // The section id is a fixed synthetic prefix followed by the entered number, so input
            // 1234 gives an id ending in debug_section_1234. A missing title falls back to
            // placeholder text.
            val sectionLink = SectionLinkRouter.createSectionLink(
                "flipboard/synthetic/debug_section_$jiraNumberInput",
                debugSection.tocSection.feedType,
                debugSection.tocSection.title ?: "This section didn't have a title",
                debugSection.sidebar,
                debugSection.items
            )
            // The carousel flag is wrapped in MockCarouselExtra and passed with the open call,
            // together with a source tag for this screen.
            sectionLink.openNewIssue(
                requireContext(),
                "internalToolsFragment",
                mockCarouselExtra = MockCarouselExtra(isInHomeCarousel)
            )
            dialog.dismiss()
        } catch (e: Throwable) {
            showToastOnMainThread(e.message)
            dialog.dismiss()
        }
    }

    /**
     * Callers run on IO, so the toast is posted through the main dispatcher. A null message is
     * passed through to Toast unchanged.
     */
    internal suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
