package analytics

import android.app.Activity
import android.content.Intent
import flipboard.activities.LaunchActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.model.LengthenURLResponse
import io.reactivex.rxjava3.subjects.ReplaySubject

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

    /** The first-launch config: the sections a new reader follows from the start. */
    var configFirstLaunch: flipboard.model.ConfigFirstLaunch? = null

    /** The lengthened flip.it link of the install referrer, for the first launch to open. */
    val flipitRedirect: ReplaySubject<LengthenURLResponse> = ReplaySubject.create()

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

    /** The topics picked in the onboarding flow, followed for the user when the flow goes on. */
    private var selectedTopics: List<TopicInfo> = emptyList()

    /** Whether an onboarding flow was started and not finished: its screen picks it up again. */
    @JvmStatic
    fun isResumable(): Boolean = selectedTopics.isNotEmpty()

    @JvmStatic
    fun resume(activity: Activity, navFrom: String) = setSource(activity, navFrom)

    @JvmStatic
    fun setSelectedTopics(topics: List<TopicInfo>) {
        selectedTopics = topics
    }

    /** The next step of the onboarding: the user follows the picked topics and the home screen opens. */
    @JvmStatic
    fun proceed(activity: Activity) {
        val user = FlipboardManager.instance.user
        selectedTopics.forEach { topic ->
            user.followSection(user.createSection(topic.remoteid, topic.feedType, topic.title, topic.service, null, false), true, true, "firstlaunch")
        }
        user.sync("firstlaunch", 0)
        onFirstLaunchFinished(false, "firstlaunch")
        activity.startActivity(LaunchActivity.createIntent(activity, "firstlaunch").apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("new_user", true)
            putExtra("from_first_launch", true)
        })
    }

    /** The onboarding flow ends: as a new user (the picked topics) or as an existing one (signed in). */
    @JvmStatic
    fun onFirstLaunchFinished(existingUser: Boolean, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch, navFrom).apply {
            set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.number_items, selectedTopics.size)
        }.submit()
        selectedTopics = emptyList()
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
