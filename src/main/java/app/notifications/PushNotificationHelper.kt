/*
 * Turns an incoming push message into a system notification on a fixed channel. Each message gets
 * the message's hash as its notification key. A tap launches either the message's action URL or
 * the app's launch screen, after which the notification dismisses itself.
 */
package app.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import app.resources.DrawableResourceIds
import app.ui.LaunchUrls
import flipboard.activities.LaunchActivity
import flipboard.model.NotificationMessage
import io.reactivex.rxjava3.core.Observable
import ui.BaseNotification
import util.PendingIntentFlags

/** Shows the push messages the app gets as notifications. */
object PushNotificationHelper {
    private const val CHANNEL_ID = "push_flipboard"

    /** Shows [message]; a tap opens its action URL, or the app when it has none. */
    fun show(context: Context, message: NotificationMessage) {
        PushNotification(message).post(context, CHANNEL_ID)
    }

    private class PushNotification(private val message: NotificationMessage) : BaseNotification(message.hashCode()) {
        override fun buildNotification(context: Context, channelId: String): Observable<Notification> {
            // Without an action URL, or when it gives no intent, the tap opens the app's launch
            // screen instead.
            val intent = message.actionURL?.let { LaunchUrls.intentFor(context, it, "push") }
                ?: LaunchActivity.createIntent(context, "push")
            // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification with a matching
            // intent replaces the extras of the existing pending intent.
            val contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.create(PendingIntent.FLAG_UPDATE_CURRENT, false))
            // The content text doubles as the expanded body, so long messages can be read in full
            // when the notification is opened out.
            return Observable.just(NotificationCompat.Builder(context, channelId)
                .setContentTitle(message.getContentTitle(context))
                .setContentText(message.getContentText(context))
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.getContentText(context)))
                .setSmallIcon(DrawableResourceIds.notification_icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build())
        }
    }
}
