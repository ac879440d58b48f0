package ui

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import events.EditionChangedEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** A notification of the app shown under [notificationId]; subclasses build what it shows. */
abstract class BaseNotification(private val notificationId: Int) {

    /** Builds the notification for [channelId]; may load what it shows (runs off the main thread). */
    abstract fun buildNotification(context: Context, channelId: String): Observable<Notification>

    /** Builds the notification and shows it on the channel [channelId], creating the channel when missing. */
    fun post(context: Context, channelId: String) {
        val manager = NotificationManagerCompat.from(context)
        if (manager.getNotificationChannelCompat(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(channelId).build()
            )
        }
        Observable.defer { buildNotification(context, channelId) }
            .subscribeOn(Schedulers.io())
            .doOnNext { manager.notify(notificationId, it) }
            .subscribe(EditionChangedEvent())
    }
}
