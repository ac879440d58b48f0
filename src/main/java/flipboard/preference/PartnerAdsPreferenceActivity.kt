/*
 * Shows the ad override settings fragment in a single activity, under a toolbar that carries the
 * general settings title.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.settings2.AdOverrideSettingsFragment

class PartnerAdsPreferenceActivity : BaseActivity() {

    override lateinit var toolbar: FLToolbar

    override val screenName: String
        get() = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_partner_ads_preference)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleTextSize()
        setToolbar(toolbar)
        toolbar.setTitle(StringRes.settings_title)

        // This runs on every creation, including after recreation, and replaces whatever fragment
        // the container held with a fresh AdOverrideSettingsFragment.
        supportFragmentManager.beginTransaction()
                .replace(IdRes.fragment_container, AdOverrideSettingsFragment())
                .commit()
    }

    companion object {

        fun launch(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // NEW_TASK allows launching from any Context, not only from an Activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
