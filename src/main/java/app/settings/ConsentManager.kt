package app.settings

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import flipboard.service.FlipboardManager
import reactive.EventBus

/**
 * CCPA consent: the IAB US Privacy string that the consent platform stores in the default preferences,
 * with the override set in the internal tools.
 */
object ConsentManager {
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"
    private const val KEY_OVERRIDE = "pref_key_override_enable_ccpa_consent"

    enum class CcpaOverride(val displayName: String) {
        NO_OVERRIDE("No override"),
        FORCE_ENABLE("Force enable"),
        FORCE_DISABLE("Force disable")
    }

    /** Emits the new US Privacy string whenever the consent platform stores one. */
    val consentReadyBus = EventBus<String>()

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    private val consentListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (key == KEY_US_PRIVACY) {
            sharedPreferences.getString(KEY_US_PRIVACY, null)?.let { consentReadyBus.post(it) }
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(consentListener)
    }

    private val override: CcpaOverride
        get() = CcpaOverride.values()[prefs.getString(KEY_OVERRIDE, null)?.toIntOrNull() ?: CcpaOverride.NO_OVERRIDE.ordinal]

    @JvmStatic
    fun getUsPrivacyString(): String? = prefs.getString(KEY_US_PRIVACY, null)

    @JvmStatic
    fun usPrivacyString(): String? = getUsPrivacyString()

    /**
     * CCPA applies unless the US Privacy string says it does not ("-" as its notice character), or an override decides.
     */
    @JvmStatic
    fun getCcpaApplies(): Boolean = when (override) {
        CcpaOverride.FORCE_ENABLE -> true
        CcpaOverride.FORCE_DISABLE -> false
        CcpaOverride.NO_OVERRIDE -> getUsPrivacyString()?.let { it.length > 1 && it[1] != '-' } ?: false
    }

    /** Ads wait for consent while CCPA applies and no US Privacy string has been stored yet. */
    @JvmStatic
    fun needsConsent(): Boolean = getCcpaApplies() && getUsPrivacyString() == null

    @JvmStatic
    fun clearConsentPreferences(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_US_PRIVACY).apply()
    }

    /** The privacy manager of the consent platform, which the app has none of built in: nothing to show. */
    @JvmStatic
    fun tryShowConsentPrivacyManager(activity: Activity): Boolean = false
}
