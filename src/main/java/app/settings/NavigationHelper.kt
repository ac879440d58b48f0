package app.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager
import reactive.EventBus

/**
 * GDPR consent: the IAB TCF v2 values that the consent platform stores in the default preferences,
 * with the override set in the internal tools.
 */
object NavigationHelper {
    private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_TC_STRING = "IABTCF_TCString"
    private const val KEY_AD_PERSONALIZATION = "pref_key_ad_personalization"
    private const val KEY_OVERRIDE = "pref_key_override_enable_gdpr_consent"

    enum class GdprOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    /** Emits the new TC string whenever the consent platform stores one. */
    val consentReadyBus = EventBus<String>()

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    private val consentListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == KEY_TC_STRING) {
            sharedPreferences.getString(KEY_TC_STRING, null)?.let { consentReadyBus.post(it) }
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(consentListener)
    }

    private val override: GdprOverride
        get() = GdprOverride.values()[prefs.getString(KEY_OVERRIDE, null)?.toIntOrNull() ?: GdprOverride.NO_OVERRIDE.ordinal]

    @JvmStatic
    fun gdprApplies(): Boolean = when (override) {
        GdprOverride.FORCE_ENABLE -> true
        GdprOverride.FORCE_DISABLE -> false
        GdprOverride.NO_OVERRIDE -> prefs.getInt(KEY_GDPR_APPLIES, 0) == 1
    }

    @JvmStatic
    fun getGdprConsentString(): String? = prefs.getString(KEY_TC_STRING, null)

    /** Set when the reader has refused personalized ads: ads are then asked for without personalization. */
    @JvmStatic
    fun getAdPersonalization(): String? = prefs.getString(KEY_AD_PERSONALIZATION, null)

    /** Ads wait for consent while GDPR applies and no TC string has been stored yet. */
    @JvmStatic
    fun needsConsent(): Boolean = gdprApplies() && getGdprConsentString().isNullOrEmpty()

    /**
     * The consent prompt comes from the consent platform, which stores its answer in the TCF keys; the app has
     * none built in, so there is no prompt to show.
     */
    @JvmStatic
    fun maybeShowConsentLibraryPrompt(activity: Activity, force: Boolean): Boolean = false

    @JvmStatic
    fun maybeShowConsentPrompt(activity: Activity): Boolean = needsConsent() && maybeShowConsentLibraryPrompt(activity, false)

    /** Asks again for consent still missing when an activity comes back. */
    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        maybeShowConsentPrompt(activity)
    }

    @JvmStatic
    fun clearConsentData(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_GDPR_APPLIES).remove(KEY_TC_STRING).apply()
    }

    /** Settings show a privacy row where GDPR applies. */
    @JvmStatic
    fun shouldShowPrivacySettings(): Boolean = gdprApplies()

    @JvmStatic
    fun showPrivacySettings(activity: Activity): Boolean = maybeShowConsentLibraryPrompt(activity, true)
}
