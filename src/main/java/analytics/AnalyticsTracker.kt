package analytics

import android.app.Activity
import flipboard.toolbox.usage.UsageEvent

/**
 * Where the user came from: the screen that started the current flow, and the values of the last deep link
 * (kept until a sign-in event reports them).
 */
object AnalyticsTracker {
    /** The screen the current flow started from. */
    var source: String? = null
        private set

    var lastNavFrom: String? = null
    var lastSectionId: String? = null
    var lastUrl: String? = null
    var lastReferUrl: String? = null

    @JvmStatic
    fun setSource(activity: Activity, source: String) {
        this.source = source
    }

    @JvmStatic
    fun setFrom(from: String?) {
        lastNavFrom = from
    }

    @JvmStatic
    fun setSectionId(sectionId: String?) {
        lastSectionId = sectionId
    }

    @JvmStatic
    fun setUrl(url: String?) {
        lastUrl = url
    }

    @JvmStatic
    fun setReferUrl(referUrl: String?) {
        lastReferUrl = referUrl
    }

    /** A new account is confirmed: the sign-up is reported with the last deep link's values, which are then dropped. */
    @JvmStatic
    fun onAccountConfirmed() {
        val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "account")
        event.set(UsageEvent.CommonEventData.nav_from, lastNavFrom)
        event.set(UsageEvent.CommonEventData.section_id, lastSectionId)
        event.set(UsageEvent.CommonEventData.url, lastUrl)
        event.set(UsageEvent.CommonEventData.refer_url, lastReferUrl)
        event.submit()
        lastNavFrom = null
        lastSectionId = null
        lastUrl = null
        lastReferUrl = null
    }
}
