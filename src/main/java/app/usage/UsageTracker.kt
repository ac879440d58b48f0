/*
 * Feeds usage events to UsageManager and supplies the app-specific values it asks for: device and
 * user ids, network, experiments, NGL variant, version and content guide locale. It also does the
 * JSON reading and writing of events. Construction registers the object as the companion's
 * instance, starts a daily timer that renews the session id, renews it once right away, and
 * forwards network-available events to networkBecameAvailable. The companion's logCrash queues
 * events through that instance, so the object must be constructed first. sendToFirebase, which is
 * passed to the superclass, turns an event into an analytics call.
 */
package app.usage

import abtest.ExperimentManager
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import app.experiments.NglExperiment
import app.ui.Logger
import app.ui.logToServer
import flipboard.io.NetworkAvailableEvent
import flipboard.service.AppConfig
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import json.FlipmagVariables
import json.readAll
import util.MathUtils
import util.StringFormatter
import util.ViewUtils
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * The superclass receives sendToFirebase and logToServer as function references; when it calls
 * them is up to UsageManager.
 */
class UsageTracker(appContext: Context, httpClient: OkHttpClient) : UsageManager(
        appContext,
        httpClient,
        UsageTrackerCompanion::sendToFirebase,
        ::logToServer
) {
    private val usageLog = Logger.create("usage")
    /**
     * Can only be changed by renewSession. Because init calls it before returning, the id is
     * non-null once construction ends.
     */
    override var sessionId: String? = null
        private set
    /**
     * Built on the first getVersion call and reused afterwards; isBriefingPlus picks both the
     * version name and the version code.
     */
    private val appVersion by lazy {
        UsageManager.constructAppVersionString(
                if (FlipboardManager.instance.isBriefingPlus) "3.3.8" else "4.2.103",
                if (FlipboardManager.instance.isBriefingPlus) 3174 else 5284,
                FlipboardManager.instance.isBetaBuild, false
        )
    }

    init {
        // Assigned before anything else in init, so the companion can reach this object as soon as
        // construction starts its work.
        UsageTrackerCompanion.instance = this

        // Renew the session once a day, first about a minute before local midnight
        val now = Calendar.getInstance()
        // Seconds are ignored. For example, at 22:30:40 the delay is 24h − (22h + 30m + 1m) =
        // 1h29m, so the task runs at about 23:59:40 and every 24 hours after that. At 23:59 the
        // delay is 0 and it runs at once.
        val delay = DateUtils.DAY_IN_MILLIS -
                (now.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS
                        + now.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS
                        + DateUtils.MINUTE_IN_MILLIS)

        val timer = Timer("usage")
        timer.schedule(object : TimerTask() {
            override fun run() {
                renewSession()
            }
        }, delay, DateUtils.DAY_IN_MILLIS)
        // Renewing here gives the first session an id without waiting for the timer.
        renewSession()

        FlipboardManager.instance.networkManager
                .networkEvents
                .filter { it is NetworkAvailableEvent }
                .subscribe { this.networkBecameAvailable() }
    }

    override fun getActivatedVersion(): String {
        return FlipboardManager.instance.activatedVersion
    }

    override fun getAppMode(): String {
        return FlipboardManager.instance.appConfig.mode
    }

    public override fun getContentGuideEdition(): String? {
        val contentGuideEdition = ContentGuideStore.currentEdition
        // Uses the current edition's locale when there is an edition and it has a locale.
        // Otherwise it falls back to ContentGuideStore.locale.
        return if (contentGuideEdition != null) contentGuideEdition.locale
                ?: ContentGuideStore.locale else ContentGuideStore.locale
    }

    override fun getFromBriefing(): Boolean? {
        // Never reports false: it is true when the pref is set, and null when the pref is false or
        // missing.
        return if (FlipboardManager.instance.preferences.getBoolean("from_briefing", false)) true else null
    }

    override fun getNetwork(): String {
        return FlipboardManager.instance.networkManager.networkType
    }

    override fun getNetworkOperatorName(): String? {
        return (FlipboardManager.instance.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
    }

    override fun getProductType(): UsageEvent.ProductType {
        return if (FlipboardManager.instance.isBriefingPlus) {
            UsageEvent.ProductType.briefing_plus
        } else {
            UsageEvent.ProductType.android
        }
    }

    override fun getReferringCampaign(): String? {
        return FlipboardManager.instance.preferences.getString("campaign", null)
    }

    override fun getRunningExperiments(): String {
        return ExperimentManager.getAbTests()
    }

    override fun getUdid(): String {
        return FlipboardManager.instance.udid
    }

    override fun getUsageUrl(): String {
        val appConfig = AppConfig.getSettings()
        // Beta builds send usage to the beta host from the app config; all other builds use the
        // regular host.
        return if (FlipboardManager.instance.isBetaBuild) appConfig.betaUsageV2Host else appConfig.usageV2Host
    }

    override fun getUserId(): Long {
        return FlipboardManager.instance.user.uid.toLong()
    }

    public override fun getVariant(): String? {
        // Reports "ngl" whenever NglExperiment enables NGL, whether by toggle, opt-out or
        // experiment. Otherwise there is no variant.
        return if (NglExperiment.isNglEnabled) "ngl" else null
    }

    override fun getVersion(): String {
        return appVersion
    }

    public override fun isInDarkTheme(): Boolean {
        return ViewUtils.isDarkMode(FlipboardManager.instance.context)
    }

    fun renewSession() {
        usageLog.d("Renewing session ID")
        val prefs = FlipboardManager.instance.preferences
        // Both counters also go up on each timer renewal, not only at app start, since every
        // renewal counts as a launch.
        val launchCount = prefs.getInt("launchCount", 0)
        val currentVersionLaunchCount = prefs.getInt("currentVersionLaunchCount", 0)
        val newLaunchCount = launchCount + 1
        prefs.edit()
                .putInt("launchCount", newLaunchCount)
                .putInt("currentVersionLaunchCount", currentVersionLaunchCount + 1)
                .apply()
        val calendar = Calendar.getInstance()
        // The id is two-digit year, three-digit day of year, then the last two digits of the
        // launch count. For example, day 45 with launch count 1234 gives a middle part "045" and
        // an end "34", so ids repeat after 100 launches.
        sessionId = StringFormatter.format("%02d-%03d-%02d",
                calendar.get(Calendar.YEAR) % 100,
                calendar.get(Calendar.DAY_OF_YEAR),
                newLaunchCount % 100)
    }

    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {
        // The enabled check comes first, so events are serialized to JSON only when the usage log
        // will print them.
        if (usageLog.isEnabled()) {
            for (usageEvent in usageEvents) {
                usageLog.d("${usageEvent.event_category} / ${usageEvent.event_action} :")
                usageLog.d(MathUtils.prettyJson(serialize(usageEvent)))
            }
        }
    }

    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        // Reads the stream as a sequence of UsageEvent objects and collects them all into a list.
        return FlipmagVariables.readStreaming(inputStream, UsageEvent::class.java).readAll()
    }

    override fun serialize(usageEvent: Any): String {
        return FlipmagVariables.toJson(usageEvent)
    }

    /**
     * Stream form of serialize, writing the JSON straight to outputStream instead of building a
     * String.
     */
    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        FlipmagVariables.writeJson(usageEvent, outputStream)
    }

    companion object UsageTrackerCompanion {
        /**
         * lateinit: reading it before any UsageTracker has been constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: UsageTracker

        fun logCrash(thread: Thread, ex: Throwable) {
            // The crash event records the last section, item, URL and screen from navState. It
            // stores the exception class name as type and the crashing thread's name as target_id.
            val inc = UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.navState.lastSectionId)
                    .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.navState.lastItemId)
                    .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.navState.lastItemSourceUrl)
                    .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.navState.lastEnteredScreen)
                    .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                    .set(UsageEvent.CommonEventData.target_id, thread.name)
            // The event is only added to the cache; when it is sent is up to UsageManager.
            instance.addToCache(listOf(inc))
        }

        fun sendToFirebase(event: UsageEvent) {
            // When event_data is null the Bundle stays empty, but the event is still logged under
            // its name.
            val params = Bundle()
            // Try to use the proper type for the value.  When we can't,
            // we convert it to String instead.
            event.event_data?.let {
                it.forEach { entry ->
                    val key = entry.key as String?
                    when (val v = entry.value) {
                        is Int -> {
                            // Int, Long, String, Float and Double keep their types; any other
                            // value, such as a Boolean, is stored as its toString, e.g. "true".
                            params.putInt(key, v)
                        }
                        is Long -> {
                            params.putLong(key, v)
                        }
                        is String -> {
                            params.putString(key, v)
                        }
                        is Float -> {
                            params.putFloat(key, v)
                        }
                        is Double -> {
                            params.putDouble(key, v)
                        }
                        else -> {
                            // default to a String value
                            params.putString(key, v.toString())
                        }
                    }
                }
            }
            // The analytics event is named "<category>_<action>", built from the event's category
            // and action.
            FlipboardManager.instance.analytics.logEvent(
                "${event.event_category}_${event.event_action}",
                params
            )
        }
    }
}
