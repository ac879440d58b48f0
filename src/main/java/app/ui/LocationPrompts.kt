package app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

/**
 * Asks once for the location used for local topics and ads: the permission first, then turning location on.
 */
object LocationPrompts {
    private const val REQUEST_CODE_LOCATION = 4242
    private const val KEY_PROMPTED = "location_prompt_shown"

    @Volatile
    private var cachedLocation: Location? = null

    private fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        FlipboardManager.instance.appContext, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    private val locationManager: LocationManager?
        get() = ContextCompat.getSystemService(FlipboardManager.instance.appContext, LocationManager::class.java)

    /**
     * Shows the location prompt if it was never shown and location is not available; true when shown.
     */
    @JvmStatic
    fun showLocationPromptIfNeeded(activity: Activity, navFrom: String): Boolean {
        val prefs = AppPreferences.getGlobalPrefs()
        if (prefs.getBoolean(KEY_PROMPTED, false)) {
            return false
        }
        val manager = locationManager
        val shown = when {
            !hasPermission() -> {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_LOCATION)
                true
            }
            manager != null && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION)
                true
            }
            else -> false
        }
        if (shown) {
            prefs.edit().putBoolean(KEY_PROMPTED, true).apply()
        }
        return shown
    }

    /** Picks up the location once the reader comes back from turning it on. */
    @JvmStatic
    fun handleResolutionResult(activity: Activity, requestCode: Int, resultCode: Int, navFrom: String) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            cachedLocation = lastKnownLocation()
        }
    }

    /** The location last seen by the app, if any. */
    @JvmStatic
    fun getCachedLocation(): Location? = cachedLocation ?: lastKnownLocation()?.also { cachedLocation = it }

    /** The device's most recent known location, when the app may read it. */
    @JvmStatic
    fun lastKnownLocation(): Location? {
        val manager = locationManager ?: return null
        if (!hasPermission()) return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    /** Location can be asked for on a device that has location services. */
    @JvmStatic
    fun isLocationFeatureEnabled(): Boolean = locationManager != null

    /** Asks for location again, from settings, even when the prompt was shown before. */
    @JvmStatic
    fun promptForLocation(activity: Activity, navFrom: String): Boolean {
        AppPreferences.getGlobalPrefs().edit().remove(KEY_PROMPTED).apply()
        return showLocationPromptIfNeeded(activity, navFrom)
    }
}
