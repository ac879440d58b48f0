/*
 * Serves a MediaSessionConnector both as the handler for URI play requests and as the source of
 * session metadata. onPrepareFromUri keeps the metadata parcel sent in the extras, builds a
 * progressive media source for the URI with the shared data source factory, and starts the player;
 * getMetadata then returns that stored metadata while the player's timeline holds something.
 */
package app.playback

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.resources.StringRes
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Prepares playback of URIs for the [MediaSessionConnector] and provides
 * the metadata of the item that is currently playing.
 */
class PlayerSessionCallback(
    context: Context,
    private val player: ExoPlayer
) : MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {

    /**
     * Replaced on every onPrepareFromUri; null when the extras lacked the metadata key.
     */
    private var currentMetadata: MediaMetadataCompat? = null
    /**
     * Built once with a user agent derived from the app name and reused for every media source.
     */
    private val dataSourceFactory = DefaultDataSourceFactory(
        context,
        Util.getUserAgent(context, context.getString(StringRes.appName))
    )

    companion object {
        /** Cached empty metadata. */
        private val METADATA_EMPTY: MediaMetadataCompat = MediaMetadataCompat.Builder().build()
    }

    override fun getSupportedPrepareActions(): Long {
        // Only these two URI actions are advertised; the search and media-id handlers below are
        // not.
        return PlaybackStateCompat.ACTION_PLAY_FROM_URI or
            PlaybackStateCompat.ACTION_PREPARE_FROM_URI
    }

    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        // Stub implementation
        return false
    }

    override fun onPrepare(playWhenReady: Boolean) {

    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Overwritten on every call, so metadata from a previous item never survives a request
        // without a parcel.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")

        val mediaItem = MediaItem.Builder().setUri(uri).build()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        // Replaces whatever the player held before; prepare and play then start the new item.
        player.setMediaSource(mediaSource)

        player.prepare()
        player.play()
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {

    }

    override fun getMetadata(player: Player): MediaMetadataCompat {
        // MediaMetadataCompat requires some metadata, so when there's nothing playing we
        // just return empty metadata
        return when {
            // Empty metadata when nothing is loaded or no parcel arrived; otherwise the stored
            // parcel from the last URI request.
            player.currentTimeline.isEmpty || currentMetadata == null -> METADATA_EMPTY
            else -> currentMetadata!!
        }
    }
}
