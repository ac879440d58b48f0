/*
 * Routes events from the user event bus to the UI while an activity is bound. A topic request
 * opens the group magazine invite dialog for the request's section, and an unread-notifications
 * update passes the current count to a callback supplied by the caller.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.service.FlipboardManager
import flipboard.service.SectionTopicRequest
import flipboard.service.UnreadNotificationsUpdated
import flipboard.service.User
import util.bindTo
import util.observeOnMain

/**
 * Binds into the event bus for notification-relevant events.
 */
object NotificationEventBinder {
    /**
     * Handles notification-relevant events for as long as the activity is bound.
     */
    fun bindNotifications(activity: FlipboardActivity, onNotificationsCountChanged: (numNotifications: Int) -> Unit) {
        // Only these two event types get through, and they are handled on the main thread once
        // bindTo has tied the stream to the activity.
        User.eventBus.events()
                .filter { it is SectionTopicRequest || it is UnreadNotificationsUpdated }
                .bindTo(activity)
                .observeOnMain()
                .doOnNext { event ->
                    when (event) {
                        is SectionTopicRequest -> event.run { GroupMagazineInvites.showInviteDialog(activity, section) }
                        is UnreadNotificationsUpdated -> {
                            // The count is read from the current user when the event arrives, not
                            // taken from the event.
                            onNotificationsCountChanged(FlipboardManager.instance.user.unreadNotificationCount)
                        }
                    }
                }
                .subscribe()
    }
}
