/*
 * Plays one video through ExoPlayer inside a PlayerView, optionally wrapped with an IMA preroll
 * ad, and reports progress, ad events and total play time to a PlaybackCallbacks listener. Callers
 * bind a video URI and callbacks first, then attach to create the player and start playback;
 * pausePlayback and endSession stop it, and clear wipes the per-video state. Player creation,
 * media-source setup and release are private steps driven by attach and endSession. Play time is
 * counted from ExoPlayer's isPlaying changes and IMA content pause/resume events, with
 * lastResumeTime as a running start stamp that is zero whenever nothing is being counted.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Pair
import android.view.View

import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView

import app.ui.CookieStore
import app.ui.ImaAdTagBuilder
import app.ui.Logger

import app.resources.StringRes

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

import flipboard.toolbox.usage.UsageEvent

import com.google.android.exoplayer2.util.Util

import com.google.android.exoplayer2.video.VideoSize

import com.google.android.exoplayer2.source.ads.AdsMediaSource

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import io.reactivex.rxjava3.core.Flowable

import java.util.concurrent.TimeUnit

/**
 * Helper for displaying and controlling actual preroll video playback with ExoPlayer
 */
class PrerollVideoPlayer(
    private val playerView: PlayerView,
    private val loadingView: View,
    private val playIcon: View? = null,
    private val muted: Boolean = true,
    private val playerControlView: PlayerControlView? = null
) {
    /** Whether an ad has started playing */
    var hasStarted = false
        private set
    /** Playback start position in ms */
    private var startPosition: Long = -9223372036854775807L
    /**
     * Read only in prepareMediaSource, so it must be set before attach creates the player; a
     * non-null value makes the content play inside an AdsMediaSource.
     */
    var adTagUri: Uri? = null
    /**
     * Set here to ad_load_error by onAdError and nulled by clear; any other value comes from
     * outside this class.
     */
    var prerollReason: UsageEvent.PrerollReason? = null
    private var player: ExoPlayer? = null
    private var videoUri: Uri? = null
    private var mimeType: String? = null
    private var callbacks: PlaybackCallbacks? = null
    /**
     * True from attach until endSession; it stops attach from rebuilding the player and lets
     * endSession report and release only once per session.
     */
    private var sessionActive = false
    /**
     * Guards startVideo and pausePlayback, so a second start or a second pause in a row does
     * nothing.
     */
    private var playing = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var progressSubscription: io.reactivex.rxjava3.disposables.Disposable? = null
    /**
     * True while IMA holds the content for an ad; progress ticks are skipped and content play time
     * is not counted meanwhile.
     */
    private var contentPaused = false
    private var adsLoader: adsloader.VideoAdsLoader? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var playCount = 0
    /**
     * elapsedRealtime stamp taken when counting resumed, or 0 when no interval is open; each close
     * adds the difference to totalPlayTime.
     */
    private var lastResumeTime = 0L
    private var totalPlayTime = 0L

    init {
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        playIcon?.setOnClickListener { view -> onPlayIconClicked(view) }
    }

    /** Returns the playback of the video in milliseconds */
    fun getCurrentPosition() = player?.currentPosition ?: -9223372036854775807L

    fun getStartPosition() = startPosition

    /**
     * A position within 500 ms of the end, or any position while the duration is unknown, is
     * stored as 0 so the next start replays from the beginning; e.g. duration 10000 and value 9700
     * gives 0, value 4000 stays 4000.
     */
    fun setStartPosition(value: Long) {
        val duration = getDuration()
        startPosition = if (duration == -9223372036854775807L || duration - value < 500) 0 else value
    }

    fun getDuration() = player?.duration ?: -9223372036854775807L

    /**
     * Width over height once a video size has been reported, e.g. 1920x1080 gives about 1.78; 0
     * until then.
     */
    val aspectRatio: Float
        get() = if (videoWidth > 0 && videoHeight > 0) videoWidth * 1f / videoHeight else 0f

    /**
     * Sets up the player
     */
    private fun initializePlayer() {
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] initialize player"
        )
        // Only builds a player when none exists, so repeated calls keep the current player and its
        // prepared media.
        if (player == null) {
            val localPlayer = ExoPlayer.Builder(playerView.context).build()
            localPlayer.addListener(
                playerListener
            )
            playerView.setPlayer(localPlayer)
            playerControlView?.setPlayer(localPlayer)
            if (muted) localPlayer.volume = 0f
            player = localPlayer
            // Depends on bind having set videoUri; without it the player is created but left with
            // no media.
            prepareMediaSource()
        }
    }

    /**
     * Builds the media source for the bound video and hands it to the player,
     * wrapped in an ads source when an ad tag is set.
     */
    private fun prepareMediaSource() {
        // Returns early when there is no player or no bound URI.
        val localPlayer = player ?: return
        val uri = videoUri ?: return
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] preparing media source: video URI = " + uri + ", ad tag URI = " + adTagUri
        )
        val context = playerView.context
        val factory = com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory()
        factory.setUserAgent(Util.getUserAgent(context, context.getString(StringRes.user_agent_name)))
        val host = uri.host
        // Only requests to the matching CDN host carry the stored cookies, joined into one Cookie
        // header; if the store returns null, no header is added.
        if (host != null && host.contains("media-cdn.example")) {
            CookieStore.Companion.instance.cookies()?.let { cookies ->
                factory.setDefaultRequestProperties(
                    mapOf("Cookie" to cookies.joinToString(separator = "; "))
                )
            }
        }
        val path = uri.path
        // Because && binds tighter than ||, HLS is chosen when the path contains m3u8 or the MIME
        // type matches case-insensitively; e.g. a path ending in master.m3u8 with a null MIME type
        // still goes to HLS, and everything else plays as a progressive stream.
        val mediaSource = if (path != null && path.contains("m3u8") || "application/x-mpegURL".equals(mimeType, ignoreCase = true)) {
            val mediaItem = MediaItem.Builder()
                .setUri(uri)
                .setMimeType("application/x-mpegURL")
                .build()
            HlsMediaSource.Factory(factory).createMediaSource(mediaItem)
        } else {
            val mediaItem = MediaItem.Builder().setUri(uri).build()
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(factory).createMediaSource(mediaItem)
        }
        // With an ad tag, the content source is wrapped in an AdsMediaSource whose loader is bound
        // to this player and reports through adEventListener and adErrorListener.
        if (adTagUri != null) {
            val loader = ImaAdTagBuilder.createVideoPlayer(context, adEventListener, adErrorListener)
            loader.setPlayer(localPlayer)
            val adMediaSource = AdsMediaSource(
                mediaSource,
                com.google.android.exoplayer2.upstream.DataSpec(adTagUri!!),
                Pair.create(uri, adTagUri!!),
                com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(factory),
                loader,
                playerView
            )
            localPlayer.setMediaSource(adMediaSource)
            // Kept so releasePlayer can detach and release the loader along with the player.
            adsLoader = loader
        } else {
            localPlayer.setMediaSource(mediaSource)
        }
        localPlayer.prepare()
    }

    private fun releasePlayer() {
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] release player"
        )
        // The view and ads loader are unbound before the player is released, and both references
        // are nulled so a later attach builds fresh ones.
        playerView.setPlayer(null)
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
    }

    private fun startVideo(animated: Boolean = false) {
        if (playing) return
        playing = true
        val localPlayIcon = playIcon
        // With animation the icon fades out and resetPlayIcon then hides it and restores full
        // opacity for the next time it is shown.
        if (animated && localPlayIcon != null) {
            localPlayIcon.animate().alpha(0F).withEndAction { this.resetPlayIcon() }
        } else {
            playIcon?.visibility = View.GONE
        }
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] start video at: " + startPosition
        )
        // Resumes from the position saved by the last pause, or from 0 after a near-end pause.
        player?.seekTo(startPosition)
        player?.play()
        // Polls progress every 400 ms on the main thread; the subscription is disposed in
        // pausePlayback, and the drop strategy discards ticks the main thread cannot keep up with.
        progressSubscription = Flowable.interval(400, TimeUnit.MILLISECONDS).onBackpressureDrop()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onProgressTick)
        // Audio focus is only requested for unmuted playback; the listener is stored so
        // pausePlayback can abandon the same request.
        if (!muted) {
            playerView.context?.let { context ->
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioFocusListener = AudioManager.OnAudioFocusChangeListener { i -> onAudioFocusChanged(i) }
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    private fun resetPlayIcon() {
        playIcon?.visibility = View.GONE
        playIcon?.alpha = 1f
    }

    private fun onProgressTick(aLong: Long) {
        if (!contentPaused) {
            val duration = getDuration()
            if (duration > 0) {
                // Percentage of the duration played, e.g. position 3000 of 12000 ms gives 25;
                // values outside 0 to 100 are not reported.
                val progress = getCurrentPosition() * 100f / duration
                if (progress in 0f..100f) {
                    callbacks?.onProgress(progress, duration)
                }
            }
        }
    }

    private fun onAudioFocusChanged(focusChange: Int) {

    }

    private fun onPlayIconClicked(v: View) {
        startVideo(true)
    }

    private fun onAdError(adErrorEvent: AdErrorEvent) {
        prerollReason = UsageEvent.PrerollReason.ad_load_error
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] IMA ad error event: " + adErrorEvent.getError()
        )
    }

    private fun onAdEvent(adEvent: AdEvent) {
        // Once a STARTED ad event arrives this stays true until clear.
        hasStarted = hasStarted || adEvent.getType() === AdEvent.AdEventType.STARTED
        if (adEvent.getType() === AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
            // content is paused for the ad, so stop counting play time until it resumes
            contentPaused = true
            // Closes the open play-time interval before the ad takes over; the interval reopens on
            // CONTENT_RESUME_REQUESTED.
            if (lastResumeTime != 0L) {
                totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
            }
            lastResumeTime = 0L
        } else if (adEvent.getType() === AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
            contentPaused = false
            lastResumeTime = SystemClock.elapsedRealtime()
        }
        callbacks?.onAdEvent(adEvent, contentPaused)
    }

    fun pausePlayback(fullPause: Boolean = true) {
        if (!playing) return
        playing = false
        playIcon?.visibility = View.VISIBLE
        // Saves the current position through setStartPosition so the next startVideo continues
        // from here, or from 0 if near the end.
        setStartPosition(getCurrentPosition())
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] pause video, current playback position: " + startPosition
        )
        // A partial pause leaves the player running and only stops progress ticks, shows the play
        // icon and releases audio focus.
        if (fullPause) {
            player?.pause()
        }
        progressSubscription?.dispose()
        progressSubscription = null
        if (!muted) {
            (playerView.context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audioManager ->
                audioFocusListener?.let { audioManager.abandonAudioFocus(it) }
            }
        }
    }

    /**
     * Start playback in the attached player view
     */
    fun attach() {
        // A second attach in the same session skips player setup and only restarts playback.
        if (!sessionActive) {
            initializePlayer()
        }
        startVideo()
        sessionActive = true
    }

    /**
     * Stops, and unloads the attached player if not already ended.
     */
    fun endSession() {
        // Pausing first saves the position and disposes the progress subscription before the
        // player is released.
        pausePlayback()
        if (sessionActive) {
            val logger = logger
            if (logger.isEnabled) Log.d(
                logTag,
                "[" + hashCode() + "] session end, total play time: " + totalPlayTime + " ms"
            )
            // Play time is reset after being reported, while playCount is kept here and only
            // zeroed by clear.
            callbacks?.onSessionEnd(totalPlayTime, playCount)
            totalPlayTime = 0
            releasePlayer()
        }
        sessionActive = false
    }

    /**
     * Prepare player view to be rendered.
     */
    fun bind(videoUrl: String, mimeType: String?, callbacks: PlaybackCallbacks) {
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] bind: " + videoUrl
        )
        playerView.visibility = View.VISIBLE
        playIcon?.visibility = View.VISIBLE
        // Only stored here; the player reads it the next time attach runs prepareMediaSource.
        videoUri = Uri.parse(videoUrl)
        this.mimeType = mimeType
        this.callbacks = callbacks
    }

    /**
     * Clears the bound video and resets the playback state.
     */
    fun clear() {
        val logger = logger
        if (logger.isEnabled) Log.d(
            logTag,
            "[" + hashCode() + "] clear"
        )
        playerView.visibility = View.GONE
        playIcon?.visibility = View.GONE
        loadingView.visibility = View.GONE
        videoUri = null
        mimeType = null
        adTagUri = null
        prerollReason = null
        callbacks = null
        lastResumeTime = 0
        totalPlayTime = 0
        playCount = 0
        // Goes through setStartPosition, so the value actually stored depends on the current
        // duration.
        setStartPosition(-9223372036854775807L)
        hasStarted = false
    }

    interface PlaybackCallbacks {
        fun onProgress(progress: Float, duration: Long)
        fun onSessionEnd(totalPlayTime: Long, playCount: Int)
        fun onAdEvent(adEvent: AdEvent, contentPaused: Boolean) {
        }
        fun onPlayingChanged(isPlaying: Boolean)
        fun onBufferingComplete()
    }

    private val adEventListener = AdEvent.AdEventListener { this.onAdEvent(it) }

    private val adErrorListener = AdErrorEvent.AdErrorListener { this.onAdError(it) }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // playback states: 2 = buffering, 3 = ready, 4 = ended
            when (playbackState) {
                3 -> loadingView.visibility = View.GONE
                2 -> loadingView.visibility = View.VISIBLE
                4 -> {
                    val logger = logger
                    if (logger.isEnabled) Log.d(
                        logTag,
                        "[" + this@PrerollVideoPlayer.hashCode() + "] playback ended"
                    )
                    // Reports a final 100 percent, which the polling ticks may have missed since
                    // they run only every 400 ms.
                    callbacks?.onProgress(100f, getDuration())
                    // without a control view, return to the paused state
                    if (playerControlView == null) {
                        // Without a control view the player is paused fully only when there is no
                        // play icon; with an icon, only the icon and tracking state are reset.
                        pausePlayback(playIcon == null)
                    }
                }
            }
            // Checked on every playback state change, so onBufferingComplete can fire more than
            // once per video.
            if (player?.bufferedPercentage == 100) {
                val logger = logger
                if (logger.isEnabled) Log.d(
                    logTag,
                    "[" + this@PrerollVideoPlayer.hashCode() + "] buffering complete"
                )
                callbacks?.onBufferingComplete()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                if (!contentPaused) {
                    // A start at or before 500 ms counts as a new play, so resuming mid-video does
                    // not raise playCount.
                    if (getCurrentPosition() <= 500) {
                        playCount++
                    }
                    lastResumeTime = SystemClock.elapsedRealtime()
                }
            } else if (lastResumeTime != 0L) {
                // Closes the open interval, e.g. a resume stamp of 1000 and a stop at 4500 add
                // 3500 ms.
                totalPlayTime += SystemClock.elapsedRealtime() - lastResumeTime
                lastResumeTime = 0
            }
            callbacks?.onPlayingChanged(isPlaying)
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }
    }

    /**
     * Uses the plain main tag when this logger is the main one, otherwise appends the logger's
     * name.
     */
    private val logTag: String
        get() = if (logger == Logger.main) Logger.tag() else Logger.tag() + ": " + logger.name()

    private val logger: Logger = Logger.create("video")
}
