/*
 * Lets UI code start, pause and watch audio playback that runs in a media browser service. Each
 * startPlayback call logs a usage event once per new item, then either sends the item to the
 * session's transport controls or, when not connected, stores it in currentItem and connects;
 * onConnected then builds the MediaControllerCompat and plays the stored item. Every session
 * playback-state change goes through updatePlaybackState, which records the session's media id,
 * disconnects once the session has dropped its item, and pushes the id and playing flag to every
 * registered listener. mediaController exists only after connecting, so public entry points check
 * browser.isConnected before using it.
 */
package app.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.resources.StringRes
import app.usage.UsageTracker2
import flipboard.media.MediaPlaybackService
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter

/** Handles playback of audio files in [MediaPlaybackService]. */
class AudioPlaybackController(
    private val context: Context
) {
    // Connects to the MediaSession of the MediaPlaybackService.
    private val browser = MediaBrowserCompat(
        context,
        ComponentName(context, MediaPlaybackService::class.java),
        ConnectionCallback(),
        null
    )

    /**
     * Each listener receives the session's current media id (null when it has none) and whether
     * that item is playing or buffering; removal works only with the same function instance that
     * was added.
     */
    private val listeners = ArrayList<(String?, Boolean) -> Unit>()

    /**
     * Assigned only in onConnected; reading it earlier throws, which is why callers test
     * browser.isConnected first.
     */
    private lateinit var mediaController: MediaControllerCompat
    /**
     * Holds the item requested while disconnected; a second request before the connection
     * completes replaces it, so only the latest one plays.
     */
    private var currentItem: AudioItem<FeedItem>? = null
    /**
     * Id of the item the last playback usage event was sent for.
     */
    private var lastUsageId: String? = null
    /**
     * Media id last read from the session metadata; playItem compares against it to choose between
     * resuming and loading a new URI.
     */
    private var currentMediaId: String? = null

    companion object {
        /** Produces a [MediaMetadataCompat] from an [AudioItem]. */
        private fun AudioItem<FeedItem>.buildMetadata(context: Context): MediaMetadataCompat {
            // Media id and URI are always written; every other key is written only when its source
            // value is non-null, so absent fields are missing rather than empty.
            return MediaMetadataCompat.Builder().apply {
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioUrl)

                title?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it)
                }

                (artist ?: album?.let { postedBy ->
                    StringFormatter.format(context.getString(StringRes.postedByFormat), postedBy)
                })?.let {
                    // The subtitle is the artist when present, otherwise the album put through the
                    // posted-by format string; with neither, no subtitle key is written.
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
                }

                description?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it)
                }

                // Asks the image for the URL best fitting 500x500 at the screen's x and y dpi; a
                // null result leaves out the album-art key.
                albumArtImage?.let { image ->
                    context.resources.displayMetrics.let { metrics ->
                        image.getBestFitUrl(500, 500, metrics.xdpi, metrics.ydpi)
                    }?.let { thumbnailUrl ->
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnailUrl)
                    }
                }
            }.build()
        }
    }

    /**
     * Connection callback for [MediaBrowserCompat] that is invoked once the underlying
     * connection to the [MediaPlaybackService] is complete. At this point we have a [MediaControllerCompat]
     * we can use to control playback as well.
     */
    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The session token is only available once connected; the registered callback routes
            // each playback-state change into updatePlaybackState.
            MediaControllerCompat(context, browser.sessionToken).apply {
                registerCallback(object : MediaControllerCompat.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                        updatePlaybackState()
                    }
                })
            }.let { controller ->
                mediaController = controller
            }

            // Plays the item queued while disconnected, then clears it so a later reconnect does
            // not start it again.
            currentItem?.let {
                playItem(it)
            }

            currentItem = null
        }
    }

    /** Ensure the specified [audioItem] is playing. */
    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        startPlayback(audioItem, section)
    }

    fun startPlayback(audioItem: AudioItem<FeedItem>, section: Section, filter: UsageEvent.Filter? = null) {
        // Example: play(A), pause, play(A) logs one event; play(A), play(B), play(A) logs three.
        if (audioItem.id != lastUsageId) {
            UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, audioItem.legacyItem, audioItem.service).apply {
                if (filter != null) {
                    set(UsageEvent.CommonEventData.filter, filter)
                }
            }.submit()
            lastUsageId = audioItem.id
        }

        // connect() completes through ConnectionCallback, which plays the stored item.
        if (browser.isConnected) {
            playItem(audioItem)
        } else {
            // Get this item playing when we can.
            currentItem = audioItem
            browser.connect()
        }
    }

    /** Ensure playback is paused. */
    fun pause() {
        if (browser.isConnected) {
            // Does nothing when not connected.
            mediaController.transportControls.pause()
        }
    }

    fun addPlaybackListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        listeners.add(onPlaybackStateChanged)
        // The new listener is called at once with the current state; while disconnected it gets
        // the last recorded id with playing false.
        currentMediaId.let { id ->
            val isPlaying = if (browser.isConnected) {
                mediaController.playbackState?.let { state ->
                    state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING
                } ?: false
            } else { false }

            onPlaybackStateChanged(id, isPlaying)
        }
    }

    fun removePlaybackListener(onPlaybackStateChanged: (String?, Boolean) -> Unit) {
        listeners.remove(onPlaybackStateChanged)
    }

    private fun updatePlaybackState() {
        // Null when the session has no metadata or no media id.
        val mediaId = mediaController.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)

        // Check to see if the service has given up.
        if (currentMediaId != null && mediaId == null) {
            // A known item vanishing together with STATE_NONE drops the connection; the next
            // startPlayback reconnects and queues its item.
            if (mediaController.playbackState?.state == PlaybackStateCompat.STATE_NONE) {
                browser.disconnect()
            }
        }

        // Stored before notifying, so listeners and isPlayingItem see the new id.
        currentMediaId = mediaId

        // Buffering counts as playing here, as in addPlaybackListener and isPlayingItem.
        val isPlaying = mediaController.playbackState?.let {
            it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
        } ?: false

        for (listener in listeners) {
            listener(currentMediaId, isPlaying)
        }
    }

    private fun playItem(item: AudioItem<FeedItem>) {
        // The same id resumes the session; any other item is loaded with its URI and metadata,
        // which PlayerSessionCallback.onPrepareFromUri reads back under the same extras key.
        if (item.id == currentMediaId) {
            mediaController.transportControls.play()
        } else {
            mediaController.transportControls.playFromUri(
                Uri.parse(item.audioUrl),
                Bundle().apply {
                    putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", item.buildMetadata(context))
                }
            )
        }
    }

    fun isPlayingItem(audioItem: AudioItem<FeedItem>): Boolean {
        // False when disconnected, when another item is loaded, or when the session reports no
        // playback state.
        return browser.isConnected &&
            (audioItem.id == currentMediaId) &&
            mediaController.playbackState?.let {
                it.state == PlaybackStateCompat.STATE_PLAYING || it.state == PlaybackStateCompat.STATE_BUFFERING
            } ?: false
    }
}
