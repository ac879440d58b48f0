/*
 * Runs a media browser service that plays audio through an ExoPlayer, exposes it through a media
 * session and keeps a playback notification whose lifecycle drives foreground state. onCreate must
 * build things in order: player, then session, whose token is published to browser clients, then a
 * controller reading that session, a connector binding session to player, and finally the
 * notification manager. The notification adapter reads title, subtitle and icon from the
 * controller's metadata, which the connector fills from the session callback. onDestroy detaches
 * the notification, then releases the session and the player.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import events.EditionChangedEvent
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import app.playback.PlayerSessionCallback
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.StringRes
import app.ui.ImageManager
import util.PendingIntentFlags
import util.asObservable
import androidx.media.MediaBrowserServiceCompat
import util.ViewUtils

class MediaPlaybackService : MediaBrowserServiceCompat() {
    /**
     * Nullable so onDestroy can release and clear it; the lateinit fields below are set only in
     * onCreate and must not be read before it runs.
     */
    private var player: ExoPlayer? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    /**
     * Only callers from this app's own package get a root; any other package gets null, which
     * refuses the connection.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return if (clientPackageName == packageName) BrowserRoot("empty_root", null) else null
    }

    /**
     * No browsable children are offered; every load returns a null result.
     */
    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()

        CoreInitializer.initialize(this)

        val player = ExoPlayer.Builder(this).build().apply {
            val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build()
            // Passing true lets the player manage audio focus itself, and noisy handling pauses
            // playback when output becomes noisy, such as on headphone unplug.
            setAudioAttributes(audioAttributes, true)
            setHandleAudioBecomingNoisy(true)
        }
        this.player = player

        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").apply {
            // Tapping opens the app's launch intent, falling back to LaunchActivity tagged
            // media_notification when the package manager yields none.
            setSessionActivity(PendingIntent.getActivity(this@MediaPlaybackService, 0, packageManager?.getLaunchIntentForPackage(packageName) ?: LaunchActivity.createIntent(this@MediaPlaybackService, "media_notification"), PendingIntentFlags.create(0, false)))
            // Inside apply the unqualified sessionToken is the session's own; publishing it lets
            // browser clients reach this session.
            this@MediaPlaybackService.sessionToken = sessionToken
        }
        // Initialize media controller from media session
        mediaController = MediaControllerCompat(this, mediaSession)
        // The same callback both prepares playback and supplies metadata, and that metadata is
        // what the controller later exposes to the notification adapter.
        MediaSessionConnector(mediaSession).apply {
            setPlayer(player)
            val sessionCallback = PlayerSessionCallback(this@MediaPlaybackService, player)
            setPlaybackPreparer(sessionCallback)
            setMediaMetadataProvider(sessionCallback)
        }

        val mediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                // The icon loads asynchronously at 500x500 and is passed to the callback when
                // ready, while null is returned at once so the notification shows without a large
                // icon; no icon URI means no load.
                mediaController.metadata?.description?.iconUri?.let { iconUri ->
                    ImageManager.create(this@MediaPlaybackService).asBitmap().load(iconUri.toString()).override(500, 500).asObservable()
                            .doOnNext { bitmap -> deliverBitmap(callback, bitmap) }
                            .subscribe(EditionChangedEvent())

                }
                return null
            }

            override fun createCurrentContentIntent(player: Player): PendingIntent? {
                return mediaController.sessionActivity
            }

            override fun getCurrentContentText(player: Player): String? {
                return mediaController.metadata?.description?.subtitle?.toString()
            }

            override fun getCurrentContentTitle(player: Player): String {
                // Falls back to an empty string because this override must return non-null.
                return mediaController.metadata?.description?.title?.toString() ?: ""
            }

            private fun deliverBitmap(
                callback: PlayerNotificationManager.BitmapCallback,
                bitmap: Bitmap,
            ) {
                callback.onBitmap(bitmap)
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "flipboard_media_playback"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creation is skipped when the channel already
            // exists, and low importance keeps it silent.
            if (notificationManager.getNotificationChannel(channelName) == null) {
                val name = getString(StringRes.media_playback_service_notification_channel_name)
                notificationManager.createNotificationChannel(NotificationChannel(channelName, name, NotificationManager.IMPORTANCE_LOW))
            }
        }

        val notificationListener = object : PlayerNotificationManager.NotificationListener {
            // Tracks foreground state so repeated posts and cancels each act only on the first
            // change.
            private var isForeground = false

            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                if (!isForeground) {
                    isForeground = true
                    startForeground(notificationId, notification)
                }
            }

            override fun onNotificationCancelled(notificationId: Int, ongoing: Boolean) {
                if (isForeground) {
                    isForeground = false
                    stopForeground(true)
                    // A cancel, such as from the stop action enabled below, leaves foreground,
                    // removes the notification and stops the service.
                    stopSelf()
                }
            }
        }

        // Notification ID 3 is the ID later handed to the listener and so to startForeground; the
        // channel ID must match the one created above.
        playerNotificationManager = PlayerNotificationManager.Builder(
                this,
                3,
                channelName
        ).apply {
            setMediaDescriptionAdapter(mediaDescriptionAdapter)
            setNotificationListener(notificationListener)
        }.build()

        playerNotificationManager.apply {
            setPlayer(player)
            // The session token ties the notification's media style and controls to this session.
            setMediaSessionToken(mediaSession.sessionToken)
            setSmallIcon(DrawableResourceIds.ic_notification)
            setColor(ViewUtils.getColor(this@MediaPlaybackService, ColorRes.notification_color))
            setColorized(false)
            setUseStopAction(true)
        }
    }

    override fun onDestroy() {
        // Detaching first stops notification updates before the session and player it reads from
        // are released; player is then cleared to null.
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object
}
