package flipboard.service

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.widget.EditText
import androidx.core.content.edit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** The ad settings: the server's ad config and the user's autoplay choice. */
object AdSettings {
    @JvmStatic
    fun current(): AppConfigSetting = AppConfig.current()

    @JvmStatic
    fun isAutoplayAllowed() = AutoplaySettings.isAutoplayAllowed()

    /** Describes the app and device, sent with ad reports. */
    @JvmStatic
    fun clientInfo(): String {
        val manager = FlipboardManager.instance
        return "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT}); ${manager.flapClient.model}; app ${manager.flapClient.version}; udid ${manager.udid}"
    }
}

/** The ad units and prices to use for ads, from the developer overrides. */
object AdConfig {
    @JvmStatic
    fun getFLCPM(): String? = AdUnitOverrides.getFlcpmOverride()

    @JvmStatic
    fun getAdUnit(): String? = AdUnitOverrides.getPreRollAdUnitId()
}

object AdOverrides {
    @JvmStatic
    val videoAdUnitId: String? get() = AdUnitOverrides.getGamAdUnitId()

    @JvmStatic
    val flcpmOverride: String? get() = AdUnitOverrides.getFlcpmOverride()
}

/** The user's choice of video autoplay (see the autoplay settings screen). */
object AutoplaySettings {
    private const val KEY = "pref_key_autoplay_mode"

    @JvmStatic
    fun getModeKey(): String = globalSharedPrefs.getString(KEY, null) ?: "enabled"

    @JvmStatic
    fun setModeKey(key: String) = globalSharedPrefs.edit { putString(KEY, key) }

    /** Videos (and video ads) play by themselves only in the "enabled" mode. */
    @JvmStatic
    fun isAutoplayAllowed() = getModeKey() == "enabled"
}

/** Asks for a new value of the string preference [key]; an empty value removes the override. */
internal fun editOverride(context: Context, title: String, key: String, onChanged: () -> Unit) {
    val field = EditText(context)
    field.setText(globalSharedPrefs.getString(key, null) ?: "")
    AlertDialog.Builder(context)
        .setTitle(title)
        .setView(field)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val value = field.text.toString().trim()
            globalSharedPrefs.edit { if (value.isEmpty()) remove(key) else putString(key, value) }
            onChanged()
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/** Developer overrides of the Flint ad server and of the ads it serves. */
object AdOverrideSettings {
    private const val DEFAULT_FLINT_URL = "https://ad.service.example/"

    @JvmStatic
    val flintBaseUrl: String get() = getFlintServerUrl()

    @JvmStatic
    fun getFlintServerUrl(): String = globalSharedPrefs.getString("pref_key_flint_base_url_override", null) ?: DEFAULT_FLINT_URL

    /** The host and the path of the ad server, to tell its requests apart in the request log. */
    @JvmStatic
    fun getAdApiHost(): String = getFlintServerUrl().toHttpUrlOrNull()?.host ?: getFlintServerUrl()

    @JvmStatic
    fun getAdApiPath(): String = getFlintServerUrl().toHttpUrlOrNull()?.encodedPath ?: "/"

    @JvmStatic
    fun setFlintBaseUrl(context: Context, onChanged: () -> Unit) = editOverride(context, "Flint base URL", "pref_key_flint_base_url_override", onChanged)

    /** Comma-separated ad types to ask for, in turn, instead of the server's choice. */
    @JvmStatic
    fun getAdOverride(): String? = globalSharedPrefs.getString("pref_key_ad_type_override", null)

    @JvmStatic
    fun getAdOverrides(): String? = getAdOverride()

    @JvmStatic
    fun setAdOverride(context: Context, onChanged: () -> Unit) = editOverride(context, "Ad type override", "pref_key_ad_type_override", onChanged)

    /** An ad order (campaign) to ask for. */
    @JvmStatic
    fun getOrderOverride(): String? = globalSharedPrefs.getString("pref_key_ad_order_override", null)

    @JvmStatic
    fun getAdParamOverride(): String? = getOrderOverride()

    @JvmStatic
    fun setOrderOverride(context: Context, onChanged: () -> Unit) = editOverride(context, "Ad order override", "pref_key_ad_order_override", onChanged)
}

/** Developer overrides of the GAM ad units and of the floor price. */
object AdUnitOverrides {
    @JvmStatic
    fun getGamAdUnitId(): String? = globalSharedPrefs.getString("pref_key_gam_ad_unit_override", null)

    @JvmStatic
    fun setGamAdUnitId(context: Context, onChanged: () -> Unit) = editOverride(context, "GAM ad unit id", "pref_key_gam_ad_unit_override", onChanged)

    @JvmStatic
    fun getPreRollAdUnitId(): String? = globalSharedPrefs.getString("pref_key_preroll_ad_unit_override", null)

    @JvmStatic
    fun setPreRollAdUnitId(context: Context, onChanged: () -> Unit) = editOverride(context, "Pre-roll ad unit id", "pref_key_preroll_ad_unit_override", onChanged)

    @JvmStatic
    fun getFlcpmOverride(): String? = globalSharedPrefs.getString("pref_key_flcpm_override", null)

    @JvmStatic
    fun setFlcpmOverride(context: Context, onChanged: () -> Unit) = editOverride(context, "FLCPM override", "pref_key_flcpm_override", onChanged)
}
