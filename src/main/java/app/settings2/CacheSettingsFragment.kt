/*
 * Builds the cache settings screen and reads its choices back as enums. The fragment stores the
 * location and size under the keys "cache_location" and "cache_size". The companion getters read
 * those same keys from AppPreferences.globalPrefs and match the stored strings against the enum
 * constants. Clearing the cache goes through a confirmation dialog, then
 * SnackbarHelper.clearCache, then a toast saying a restart is required.
 */
package app.settings2

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.resources.StringRes
import app.ui.SnackbarHelper
import app.ui.setTitleRes
import flipboard.service.FlipboardManager
import flipboard.service.AppPreferences
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class CacheSettingsFragment : PreferenceFragmentCompat() {
    companion object CacheSettingsReader {
        /**
         * The desired cache location. Defaults to EXTERNAL_STORAGE.
         */
        val cacheLocation: CacheLocation
            get() {
                // The stored value is matched against CacheLocation.location, not against the enum
                // name. For example, "internal" gives INTERNAL_STORAGE.
                val location = AppPreferences.globalPrefs.getString("cache_location", CacheLocation.EXTERNAL_STORAGE.location)
                for (cacheLocation in CacheLocation.values()) {
                    if (cacheLocation.location == location) {
                        return cacheLocation
                    }
                }
                // Reached when the stored string matches no constant, so an unknown value falls
                // back to the same default as a missing one.
                return CacheLocation.EXTERNAL_STORAGE
            }

        /**
         * The desired cache size. Defaults to 128MB.
         */
        val cacheSize: CacheSize
            get() {
                // Sizes are stored by their display string. For example, "256MB" resolves to
                // MB_256, while an unlisted "100MB" falls through to MB_128.
                val displayName = AppPreferences.globalPrefs.getString("cache_size", CacheSize.MB_128.displayName)
                for (cacheSize in CacheSize.values()) {
                    if (cacheSize.displayName == displayName) {
                        return cacheSize
                    }
                }
                return CacheSize.MB_128
            }

        val summary: String
            get() {
                val location = cacheLocation
                val size = cacheSize
                // The summary needs the app context from FlipboardManager because the location
                // name is a string resource. With both defaults it reads as the external-location
                // name followed by ", 128MB".
                val context = FlipboardManager.instance.appContext
                val locationName = context.getString(location.displayNameResId)
                return "$locationName, ${size.displayName}"
            }
    }

    enum class CacheLocation(val location: String, val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", StringRes.cache_location_external),
        INTERNAL_STORAGE("internal", StringRes.cache_location_internal),
    }

    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB"),
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preference manager is pointed at the "flipboard_settings" file, so the two list
        // preferences persist their values there under the keys set below.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val cacheLocationPreference = ListPreference(context).apply {
            key = "cache_location"
            val titleResId = StringRes.cache_location_title
            setTitle(titleResId)
            setDialogTitle(titleResId)
            // Entries and entryValues are built from the same values() order, so the n-th label
            // pairs with the n-th stored location string.
            entries = CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray()
            entryValues = CacheLocation.values().map { it.location }.toTypedArray()
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            isIconSpaceReserved = false
        }
        screen.addPreference(cacheLocationPreference)

        val cacheSizePreference = ListPreference(context).apply {
            key = "cache_size"
            val titleResId = StringRes.cache_size_title
            setTitle(titleResId)
            setDialogTitle(titleResId)
            // For size, one array serves as both labels and stored values, which is why cacheSize
            // matches on displayName.
            val sizes = CacheSize.values().map { it.displayName }.toTypedArray()
            entries = sizes
            entryValues = sizes
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            setDefaultValue(CacheSize.MB_128.displayName)
            isIconSpaceReserved = false
        }
        screen.addPreference(cacheSizePreference)

        val clearCachePreference = Preference(context).apply {
            setTitle(StringRes.clear_cache_title)
            // The listener returns showClearCacheDialog's true, which marks the click as handled.
            onPreferenceClickListener = Preference.OnPreferenceClickListener { showClearCacheDialog(context, it) }
            isIconSpaceReserved = false
        }
        screen.addPreference(clearCachePreference)

        preferenceScreen = screen
    }

    private fun showClearCacheDialog(context: Context, preference: Preference): Boolean {
        MaterialAlertDialogBuilder(context)
            .setTitleRes(StringRes.clear_cache_title)
            .setMessage(StringRes.clear_cache_message)
            .setPositiveButton(StringRes.confirm_button) { _, _ -> clearCacheAndNotify(context) }
            .setNegativeButton(StringRes.cancel_button, null)
            .show()

        return true
    }

    private fun clearCacheAndNotify(context: Context) {
        // The cache is cleared only from the dialog's confirm button. Cancel passes a null
        // listener, so it just closes the dialog.
        SnackbarHelper.clearCache()
        Toast.makeText(context, StringRes.restart_required_message, Toast.LENGTH_SHORT).show()
    }
}
