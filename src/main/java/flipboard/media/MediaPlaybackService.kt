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
import e4.q2_2
import e4.s_2
import e6.k_2
import events.EditionChangedEvent
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import k4.a_2
import app.playback.PlayerSessionCallback
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.StringRes
import app.ui.ImageManager
import util.PendingIntentCompat
import util.ViewUtils
import z0.b_2

class MediaPlaybackService : b_2() {
    private var player: s_2? = null
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: k_2

    override fun e(clientPackageName: String, clientUid: Int, rootHints: Bundle?): b_2.e_2? {
        return if (clientPackageName == packageName) b_2.e_2("empty_root", null) else null
    }

    override fun f(parentMediaId: String, result: b_2.m_2<MutableList<MediaBrowserCompat.MediaItem>>) {
        result.f(null)
    }

    override fun onCreate() {
        super.onCreate()

        CoreInitializer.initialize(this)

        val player = s_2.b_2(this).e().apply {
            val audioAttributes = g4.e_2.d_2().c(2).f(1).a()
            a(audioAttributes, true)
            b(true)
        }
        this.player = player

        mediaSession = MediaSessionCompat(this, "FlipboardMediaSession").apply {
            k(PendingIntent.getActivity(this@MediaPlaybackService, 0, packageManager?.getLaunchIntentForPackage(packageName) ?: LaunchActivity.createLaunchIntent(this@MediaPlaybackService, "media_notification"), PendingIntentCompat.pendingIntentFlags(0, false)))
            this@MediaPlaybackService.q(c())
        }
        // Initialize media controller from media session
        mediaController = MediaControllerCompat(this, mediaSession)
        a_2(mediaSession).apply {
            L(player)
            val sessionCallback = PlayerSessionCallback(this@MediaPlaybackService, player)
            K(sessionCallback)
            J(sessionCallback)
        }

        val mediaDescriptionAdapter = object : k_2.e_2 {
            override fun a(player: q2_2, callback: k_2.b_2): Bitmap? {
                mediaController.b()?.f()?.f()?.let { iconUri ->
                    ViewUtils.wrap(ImageManager.create(this@MediaPlaybackService).load(iconUri.toString()).asBitmap(500, 500))
                            .E { bitmap -> deliverBitmap(callback, bitmap) }
                            .d(EditionChangedEvent())

                }
                return null
            }

            override fun b(player: q2_2): PendingIntent? {
                return mediaController.e()
            }

            override fun c(player: q2_2): String? {
                return mediaController.b()?.f()?.l()?.toString()
            }

            override fun d(player: q2_2): String {
                return mediaController.b()?.f()?.m()?.toString() ?: ""
            }

            private fun deliverBitmap(
                callback: k_2.b_2,
                bitmap: Bitmap?,
            ) {
                callback.a(bitmap)
            }
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = "flipboard_media_playback"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelName) == null) {
                val name = getString(StringRes.media_playback_service_notification_channel_name)
                notificationManager.createNotificationChannel(NotificationChannel(channelName, name, NotificationManager.IMPORTANCE_LOW))
            }
        }

        val notificationListener = object : k_2.g_2 {
            private var isForeground = false

            override fun a(notificationId: Int, notification: Notification, ongoing: Boolean) {
                if (!isForeground) {
                    isForeground = true
                    startForeground(notificationId, notification)
                }
            }

            override fun b(notificationId: Int, ongoing: Boolean) {
                if (isForeground) {
                    isForeground = false
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        playerNotificationManager = k_2.c_2(
                this,
                3,
                channelName
        ).apply {
            b(mediaDescriptionAdapter)
            c(notificationListener)
        }.a()

        playerNotificationManager.apply {
            x(player)
            w(mediaSession.c())
            y(DrawableResourceIds.ic_notification)
            t(ViewUtils.getColor(this@MediaPlaybackService, ColorRes.notification_color))
            u(false)
            z(true)
        }
    }

    override fun onDestroy() {
        playerNotificationManager.x(null)
        mediaSession.e()
        player?.release()
        player = null
        super.onDestroy()
    }

    companion object
}
