/*
 * Shows the about screen: version, edition, store and build details read from FlipboardManager,
 * plus links to terms of use, privacy policy and help opened through IntentFactory. A long press
 * on the version area opens partner ads settings, but only when FeatureFlags allows it.
 * dispatchTouchEvent sees every touch before the views do. It tracks a three-gesture sequence in
 * tapState, downX and downY, and completing that sequence opens a fixed URL through
 * SnackbarHelper.
 */
package flipboard.activities

import android.content.Intent
import flipboard.preference.PartnerAdsPreferenceActivity
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ui.SnackbarHelper
import config.FeatureFlags
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory
import info.AppInfoLoader
import resources.R
import util.StringFormatter

class AboutActivity : FlipboardActivity() {

    override val screenName: String?
        get() = "about"
    /**
     * Counts ACTION_DOWN events in the current gesture sequence. It is left unchanged after a
     * matching step and reset to 0 after a failed step or after the final one.
     */
    private var tapState = 0
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    /**
     * The sequence is a downward drag of more than 400 px with under 50 px sideways drift, then
     * two rightward drags of more than 100 px with under 50 px vertical drift each. While tapState
     * is above 1, events are consumed and never reach the views.
     */
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        val action = me.action
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapState++
                downX = me.x
                downY = me.y
            }
            MotionEvent.ACTION_UP -> {
                // The first step still passes through to the views, so an ordinary downward scroll
                // keeps working. tapState stays 1 and becomes 2 on the next press.
                if (tapState == 1 && Math.abs(me.x - downX) < 50
                        && me.y > downY + 400) {
                    return super.dispatchTouchEvent(me)
                } else if (tapState == 2 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    return true
                } else if (tapState == 3 && Math.abs(me.y - downY) < 50 && me.x > downX + 100) {
                    SnackbarHelper.openUrl(this, "https://links.example/about-android", null)
                }
                // Reached on a failed second or third step, or after the third step fired. The
                // sequence starts over and this event is swallowed.
                if (tapState > 1) {
                    tapState = 0
                    return true
                }
                tapState = 0
            }
        }
        return tapState > 1 || super.dispatchTouchEvent(me)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have finished the activity, so building the views is skipped
        // in that case.
        if (isFinishing) {
            return
        }

        setContentView(R.layout.about)

        val mVersion = findViewById<TextView>(R.id.version)
        val mEdition = findViewById<TextView>(R.id.edition)
        val mStoreId = findViewById<TextView>(R.id.store_id)
        val mBuildId = findViewById<TextView>(R.id.build_id)
        val mGitId = findViewById<TextView>(R.id.git_id)
        val mPlayServicesVersionCode = findViewById<TextView>(R.id.play_services_version_code)
        val onboardingTrackerState = findViewById<TextView>(R.id.onboarding_tracker_state)
        val mVersionLayout = findViewById<View>(R.id.version_layout)
        if (FeatureFlags.showPartnerAdsSettings()) {
            mVersionLayout.setOnLongClickListener { v -> openPartnerAds(mVersionLayout, v) }
        }
        mVersion.text = StringFormatter.format("%s %s", getString(R.string.version_label),
                FlipboardManager.instance.versionName())
        mEdition.text = StringFormatter.format("%s", getString(R.string.edition))
        mStoreId.text = FlipboardManager.instance.storeId() + ", store"
        mBuildId.text = FlipboardManager.instance.buildId()
        // The git id row is hidden only once AppInfoLoader invokes this callback.
        AppInfoLoader.load {
            mGitId.visibility = View.GONE
        }
        val gid = FlipboardManager.instance.buildInfo().gitId
        mPlayServicesVersionCode.visibility = View.GONE
        onboardingTrackerState.visibility = View.GONE
        findViewById<View>(R.id.terms_of_use).setOnClickListener { v -> openTermsOfUse(this, v) }
        findViewById<View>(R.id.privacy_policy).setOnClickListener { v -> openPrivacyPolicy(this, v) }
        findViewById<View>(R.id.help).setOnClickListener { v -> openHelp(this, v) }
    }

    companion object {
        private fun openTermsOfUse(activity: AboutActivity, v: View) {
            IntentFactory.openUrl(
                    activity,
                    activity.getString(R.string.terms_of_use),
                    AppConfig.instance.termsOfUseURLString,
                    "about"
            )
        }

        private fun openPrivacyPolicy(activity: AboutActivity, v: View) {
            IntentFactory.openUrl(
                    activity,
                    activity.getString(R.string.privacy_policy),
                    AppConfig.instance.privacyPolicyURLString,
                    "about"
            )
        }

        private fun openHelp(activity: AboutActivity, v: View) {
            IntentFactory.openHelp(activity, "about")
        }

        private fun openPartnerAds(v: View, clicked: View): Boolean {
            val context = v.context
            PartnerAdsPreferenceActivity.launch(context)
            return true
        }
    }
}
