package flipboard.service

import android.os.SystemClock
import flipboard.model.FeedItem

/** App state kept for the screens: crash breadcrumbs, click blocking, remote switches. */
class AppManager private constructor() {

    /** The last steps of the user, attached to crash reports. */
    class CrashInfo {
        val breadcrumbs: MutableList<String> = object : ArrayList<String>() {
            override fun add(element: String): Boolean {
                if (size >= 50) removeAt(0)
                return super.add(element)
            }
        }
    }

    /** Remote switches of the feed behaviour; "auto" unless changed in the developer settings. */
    class RemoteConfig {
        fun getLoadMoreMode(): String = globalSharedPrefs.getString("pref_key_load_more_mode", null) ?: "auto"
    }

    private val crashInfo = CrashInfo()
    private val remoteConfig = RemoteConfig()
    private var clicksBlockedUntil = 0L

    fun getUser(): User2 = FlipboardManager.instance.user
    fun getSectionStore(): User2 = FlipboardManager.instance.user
    fun getCrashInfo() = crashInfo
    fun getRemoteConfig() = remoteConfig

    /** Blocks clicks for a moment, while pages move. */
    fun blockClicks(durationMillis: Long) {
        clicksBlockedUntil = SystemClock.elapsedRealtime() + durationMillis
    }

    fun isClickBlocked() = SystemClock.elapsedRealtime() < clicksBlockedUntil

    /** The section scrubber shows on tablets. */
    fun useSectionScrubber() = FlipboardManager.instance.isTablet

    /** Pinching an item's screen closes it, on tablets. */
    fun isPinchZoomEnabled() = FlipboardManager.instance.isTablet

    var currentSection: Section? = null
        private set

    fun setCurrentSection(section: Section?, item: Any?) {
        currentSection = section
        FlipboardManager.instance.navState.apply {
            lastSectionId = section?.remoteId
            lastItemId = (item as? FeedItem)?.id
            lastItemSourceUrl = (item as? FeedItem)?.sourceURL
        }
    }

    companion object {
        @get:JvmName("instanceValue")
        val instance = AppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
