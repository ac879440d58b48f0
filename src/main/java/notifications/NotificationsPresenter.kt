/*
 * Subscribes to the section's item events while the page is shown and asks for a refresh. It
 * rebuilds the adapter's rows: a loading row first, an error row on failure, and the new and
 * earlier notifications under headers when loading ends. The unread count on the user follows the
 * new rows and is posted on the user event bus. onExit drops the subscription, moves the read mark
 * to the newest item's date and zeroes the count.
 */
package notifications

import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.gui.CardPresenter
import flipboard.service.AppPreferences
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UnreadNotificationsUpdated
import flipboard.service.User
import io.reactivex.rxjava3.disposables.Disposable
import resources.R
import util.longPref
import util.observeOnMain

/**
 * The notifications page of the home screen (the third page, [flipboard.gui.board.HomeCarouselActivity.Action.ThirdPageTarget]):
 * the user's notifications section, fetched from the server when the page is shown. Notifications newer than the
 * newest one seen before are listed under "New" and counted as unread; leaving the page marks them read.
 */
class NotificationsPresenter(private val activity: FlipboardActivity) : CardPresenter {
    /**
     * Throws at construction if the user has no notifications section.
     */
    private val section: Section = FlipboardManager.instance.user.getSectionById(Section.NOTIFICATIONS_REMOTE_ID)!!
    private val adapter = NotificationsAdapter(activity)
    // The same preference the adapter keeps the new-dot by.
    private val newestReadNotificationTimestamp: Long by AppPreferences.getGlobalPrefs().longPref()
    private var events: Disposable? = null

    override val view: ListView = ListView(activity).also { it.adapter = adapter }

    override fun onEnter(sectionId: String?, source: String?) {
        events = section.itemEventBus.events().observeOnMain().subscribe { event ->
            when (event) {
                is Section.ItemsEvent.Failed -> adapter.setSectionAndItems(section, listOf(NotificationItem.error()))
                is Section.ItemsEvent.End -> showItems()
                else -> Unit
            }
        }
        adapter.setSectionAndItems(section, listOf(NotificationItem.loading()))
        FeedItemHandler.updateSection(section, true, true)
    }

    private fun showItems() {
        // partition keeps section order in each group; an item dated exactly at the mark counts as
        // earlier, e.g. mark 100 with dates 120, 100, 90 gives new [120], earlier [100, 90].
        val (new, earlier) = section.items.partition { it.dateCreated > newestReadNotificationTimestamp }
        val rows = ArrayList<NotificationItem>()
        // A group with no items gets no header; with no items at all the list is left empty.
        if (new.isNotEmpty()) {
            rows.add(NotificationItem.header(activity.getString(R.string.notifications_new)))
            new.mapTo(rows) { NotificationItem.notification(it) }
        }
        if (earlier.isNotEmpty()) {
            rows.add(NotificationItem.header(activity.getString(R.string.notifications_earlier)))
            earlier.mapTo(rows) { NotificationItem.notification(it) }
        }
        adapter.setSectionAndItems(section, rows)
        // The unread badge counts only the items newer than the read mark.
        setUnreadCount(new.size)
    }

    private fun setUnreadCount(count: Int) {
        val user = FlipboardManager.instance.user
        user.unreadNotificationCount = count
        User.eventBus.post(UnreadNotificationsUpdated(user))
    }

    override fun onExit() {
        // Disposing first stops a late End from rebuilding rows and setting a nonzero unread count
        // after the page is left.
        events?.dispose()
        events = null
        // maxOfOrNull gives null on an empty section, so the read mark then stays as it was.
        section.items.maxOfOrNull { it.dateCreated }?.let { adapter.updateNewestReadTimestamp(it) }
        setUnreadCount(0)
    }
}
