/*
 * Connects the Adjust SDK to app analytics. init configures the SDK, hooks its deep link and
 * attribution callbacks, and forwards activity pause and resume to it. Attribution changes are
 * saved into three preference-backed fields. The saved tracker token is then appended to each
 * deferred deep link, whose query parameters are reported as a usage event and copied into
 * AnalyticsTracker. init must run first, because session callback parameters and lifecycle
 * forwarding are set up only after Adjust.onCreate.
 */
package app.ui

import analytics.AnalyticsTracker
import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import flipboard.service.FlipboardManager
import flipboard.service.globalPrefs
import flipboard.service.noBackupPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventDataType.adjust_deep_link
import flipboard.toolbox.usage.UsageEvent.MethodEventData.existing_user
import flipboard.toolbox.usage.UsageEvent.MethodEventData.new_user
import util.PreferenceDelegates

/**
 * Adjust attribution and deep link tracking.
 */
object AdjustTracker {

    /**
     * Persisted in globalPrefs, so the tracker token survives restarts. It is written by
     * onAttributionChanged, or by handleDeeplink while it is still null.
     */
    var token: String? by PreferenceDelegates.string(globalPrefs, "adjust_token")

    var adCampaign: String? by PreferenceDelegates.string(globalPrefs, "adjust_ad_campaign")

    var adGroup: String? by PreferenceDelegates.string(globalPrefs, "adjust_ad_group")

    @JvmStatic
    fun init(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)

        // Listeners go on the config before Adjust.onCreate consumes it. The false return tells
        // the SDK not to open the deferred link itself.
        config.setOnDeeplinkResponseListener {
            handleDeeplink(false, it)
        }

        config.setOnAttributionChangedListener {
            onAttributionChanged(it)
        }

        Adjust.onCreate(config)

        val uid = FlipboardManager.instance.user.uid
        addUidCallbackParameter(uid)
        application.registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
    }

    private fun handleDeeplink(defaultReturnValue: Boolean, uri: Uri): Boolean {
        var modifiedUri = uri

        token?.let { token ->
            modifiedUri = modifiedUri.buildUpon()
                .appendQueryParameter("adjust_t", token)
                .build()
        } ?: run {
            Adjust.getAttribution().trackerToken?.let {
                token = it
                modifiedUri = modifiedUri.buildUpon()
                    .appendQueryParameter("adjust_t", it)
                    .build()
            }
        }

        val from = modifiedUri.getQueryParameter("from")
        var sectionId = modifiedUri.getQueryParameter("section_id")
        val referUrl = modifiedUri.getQueryParameter("refer_url")

        // Optional fields are set only when their query parameter is present. The method field
        // marks new versus existing users.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(CommonEventData.type, adjust_deep_link)
            .set(CommonEventData.url, modifiedUri.toString())
            .set(
                CommonEventData.method,
                if (!UserStatus.isExistingUser()) {
                    new_user
                } else {
                    existing_user
                }
            )
            .let {
                if (from != null) {
                    it.set(CommonEventData.nav_from, from)
                } else {
                    it
                }
            }.let {
                if (sectionId != null) {
                    it.set(CommonEventData.section_id, sectionId)
                } else {
                    it
                }
            }.let {
                if (referUrl != null) {
                    it.set(CommonEventData.refer_url, referUrl)
                } else {
                    it
                }
            }.submit()

        AnalyticsTracker.setFrom(from)
        // This runs after submit, so the usage event keeps the missing section_id while
        // AnalyticsTracker gets the cover stories default.
        if (sectionId == null && from == "home") {
            // Deeplinks from "home" without a section ID open cover stories
            sectionId = "flipboard/coverstories"
        }
        AnalyticsTracker.setSectionId(sectionId)
        AnalyticsTracker.setUrl(modifiedUri.toString())
        AnalyticsTracker.setReferUrl(referUrl)
        val promoId = modifiedUri.getQueryParameter("promotion_id")
        // Promotion ids are stored only for promotion links, and only in the no-backup
        // preferences.
        if (from == "promotion" && promoId != null) {
            noBackupPrefs.edit().putString("install_promotion_id", promoId).apply()
        }

        // Always returns the caller's value, which is false when called from the listener in init.
        return defaultReturnValue
    }

    /**
     * Overwrites all three stored fields with whatever the new attribution holds.
     */
    private fun onAttributionChanged(attribution: AdjustAttribution) {
        token = attribution.trackerToken
        adCampaign = attribution.campaign
        adGroup = attribution.adgroup
    }

    fun addUdidCallbackParameter(udid: String) {
        Adjust.addSessionCallbackParameter("unique_id", udid)
    }

    fun addUidCallbackParameter(uid: String) {
        Adjust.addSessionCallbackParameter("uid", uid)
    }

    /**
     * Only pause and resume are forwarded to the SDK; the other callbacks do nothing.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }
    }
}
