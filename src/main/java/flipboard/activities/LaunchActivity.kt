/*
 * Routes the user when the app starts. It initializes core services, finishes at once when it is
 * not the task root unless it was opened from a custom shortcut, and sets the orientation. A
 * returning user goes to the home screen picked by the home style. On a first launch it opens a
 * stored Play Store referral link if that parses as valid, and otherwise starts the main intent
 * with a request to subscribe to the referral. In onStart it waits for the Branch session through
 * LaunchViewModel and finishes when that completes.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.ViewModelLazy
import app.ui.AppLogger
import app.ui.LaunchUrls
import app.usage.UsageTracker2
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory
import json.FlipmagVariables

class LaunchActivity : LaunchInjectableActivity() {

    /**
     * ViewModelLazy reads the store and the default factory from this activity only on first
     * access, which happens in onStart.
     */
    private val viewModel: LaunchViewModel by ViewModelLazy(LaunchViewModel::class, ViewModelStoreProvider(this), DefaultFactoryProvider(this))

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        CoreInitializer.initialize(this)
        val intent = intent
        val fromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // When other activities sit below this one in its task, the launch is dropped; launches
        // from a custom shortcut still go ahead.
        if (!isTaskRoot && !fromCustomShortcut) {
            finish()
            return
        }

        val flipboard = FlipboardManager.instance
        if (fromCustomShortcut) {
            flipboard.setLaunchSource("app_icon")
        }

        requestedOrientation = if (flipboard.canRotate()) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        if (getIntent().getStringExtra("launch_from") == "widget") {
            UsageTracker2.trackLaunch(getIntent(), null, null, null)
        }

        if (!flipboard.isFirstLaunch()) {
            startActivity(createIntent(this, "startup"))
            overridePendingTransition(0, 0)
        } else {
            val prefs = flipboard.sharedPrefs
            val referralURL = prefs.getString("key_playstore_flipit_redirect", null as String?)
            var lengthenURLResponse: LengthenURLResponse? = null
            // Only a non-blank stored referral is parsed; otherwise lengthenURLResponse is still
            // null at the isValid check.
            if (referralURL != null && !referralURL.isBlank()) {
                if (AppLogger.main.isEnabled()) Log.i(AppLogger.defaultTag(), "LaunchActivity has a playstore referral")
                lengthenURLResponse = FlipmagVariables.fromJson(referralURL, LengthenURLResponse::class.java)
            }

            if (LaunchUrls.isValid(lengthenURLResponse)) {
                if (AppLogger.main.isEnabled()) Log.i(AppLogger.defaultTag(), "LaunchActivity handling flipit referral")
                // The preference is removed after the link opens, so the referral is handled only
                // once.
                LaunchUrls.open(this, lengthenURLResponse!!.result, "firstlaunch", null)
                val editor = flipboard.sharedPrefs.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                if (AppLogger.main.isEnabled()) Log.i(AppLogger.defaultTag(), "LaunchActivity - either no or not a valid lengthenURLResponse")
                val mainIntent = IntentFactory.createMainIntent(this, "firstlaunch")
                mainIntent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(mainIntent)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.awaitBranchSetup(this) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The carousel home style gets the carousel activity; any other style gets
            // TabletTocActivity.
            return if (FlipboardManager.instance.homeStyle == FlipboardManager.HomeStyle.HOME_CAROUSEL) {
                HomeCarouselActivity.createIntentWithAction(context, navFrom)
            } else {
                TabletTocActivity.createIntent(context)
            }
        }
    }
}
