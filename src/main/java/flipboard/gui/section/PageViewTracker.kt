package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import reactive.EventBus

/**
 * Tracks the usage of one section view: time spent, flips, item clicks, page views, ads placed and the items seen,
 * and submits them as a section "viewed" usage event when the view stops being shown.
 */
class PageViewTracker(
    val isFeed: Boolean = false,
    val inHomeCarousel: Boolean,
    val parentSection: Section?,
    val navFromSection: Section?,
    val navFromItem: FeedItem?,
    val navFromFilter: UsageEvent.Filter? = null
) {
    var flipCount = 0
    var itemClickCount = 0
    var pageViews = 0
    var adsPlaced = 0
    var timeSpent = 0L
    var isStarted = false
        private set
    private var active = false
    private var headerVisible = false
    private var pageIndex = 0
    private var startTime = 0L
    private val seenItemIds = LinkedHashSet<String>()

    /** A filter the user applied since the section opened (a search), reported when it is left. */
    private var addedFilter: UsageEvent.Filter? = null

    fun addFilter(filter: UsageEvent.Filter) {
        addedFilter = filter
    }

    fun trackStart(section: Section, navFrom: String) {
        if (isStarted) return
        isStarted = true
        active = true
        startTime = SystemClock.elapsedRealtime()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section, navFrom)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.filter, navFromFilter)
            .submit()
    }

    fun trackEnd(section: Section, navFrom: String) {
        if (!isStarted) return
        isStarted = false
        val elapsed = if (active) SystemClock.elapsedRealtime() - startTime else 0L
        active = false
        timeSpent += elapsed
        bus.post(TimeSpentEvent(section.getRemoteId(), elapsed))
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section, navFrom)
            .set(UsageEvent.CommonEventData.section_id, section.getRemoteId())
            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
            .set(UsageEvent.CommonEventData.view_count, pageViews)
            .set(UsageEvent.CommonEventData.tap_count, itemClickCount)
            .set(UsageEvent.CommonEventData.page_num, pageIndex)
            .set(UsageEvent.CommonEventData.number_items, seenItemIds.size)
            .set(UsageEvent.CommonEventData.num_items, flipCount)
            .set(UsageEvent.CommonEventData.filter, addedFilter ?: navFromFilter)
            .submit()
        timeSpent = 0L
        flipCount = 0
        itemClickCount = 0
        pageViews = 0
        adsPlaced = 0
        seenItemIds.clear()
    }

    /** Ends the current tracking and starts a new one at [pageIndex]. */
    fun restart(section: Section, pageIndex: Int) {
        trackEnd(section, "restart")
        this.pageIndex = pageIndex
        trackStart(section, "restart")
    }

    fun onPause() {
        if (isStarted) {
            timeSpent += SystemClock.elapsedRealtime() - startTime
            active = false
        }
    }

    fun onResume() {
        if (isStarted) {
            startTime = SystemClock.elapsedRealtime()
            active = true
        }
    }

    /** Starts tracking again when the section comes back to the foreground. */
    fun onForeground(section: Section, navFrom: String) {
        if (isStarted) onResume() else trackStart(section, navFrom)
    }

    fun isActive(): Boolean = active

    fun onAdPlaced() {
        adsPlaced++
    }

    fun setHeaderVisible(visible: Boolean) {
        headerVisible = visible
    }

    /** Records the items currently on screen as seen. */
    fun updateVisibleItems(items: List<FeedItem>, section: Section, navFrom: String) {
        if (!isStarted) trackStart(section, navFrom)
        items.forEach { item -> item.id?.let { seenItemIds.add(it) } }
    }

    /** Records the items laid out on a flipping page as seen. */
    fun trackItems(items: List<FeedItem>, parent: FeedItem, section: Section, navFrom: String) = trackDisplayedItems(items)

    fun trackDisplayedItems(items: List<FeedItem>) {
        items.forEach { item -> item.id?.let { seenItemIds.add(it) } }
    }

    class TimeSpentEvent(val sectionId: String, val timeSpent: Long)

    companion object {
        /** Time spent in a section, posted each time a tracked view stops. */
        @JvmField
        val bus = EventBus<TimeSpentEvent>()

        /** Posts the time spent in a section from a screen other than the section's own views. */
        @JvmStatic
        fun track(spent: SectionTimeSpent) = bus.post(TimeSpentEvent(spent.sectionId, spent.timeSpent))
    }
}
