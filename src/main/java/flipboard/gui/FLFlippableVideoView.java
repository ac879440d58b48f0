/*
 * The video is prepared only once a URL and a surface are both present, and setVideoUrl, play and
 * onSurfaceTextureAvailable each check for that. prepare builds a MediaPlayer whose listeners
 * drive setState. setState publishes every change and keeps a 250 ms tick on the main thread
 * running only while playing. The tick adds to the watched time and reports progress. release
 * drops the player on a new URL, on detach and when the surface goes, and onMeasure sizes the
 * texture from the video's reported size.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * A video view that can be flipped with its page: it plays its video on a {@link TextureView} (which draws into
 * the page's snapshots, unlike a SurfaceView) with {@link MediaPlayer}. The video fits the view's width, or fills
 * the view when cropped to fit. Its states go out on {@link #getVideoStateObservable()}, its progress in percent to
 * the duration callback; it counts the loops played and the time watched.
 */
public class FLFlippableVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum VideoState {
        Preparing, Prepared, Playing, Paused, Stopped, Error
    }

    /** A change of the player's state. */
    public static class StateChange {
        public final VideoState state;

        StateChange(VideoState state) {
            this.state = state;
        }
    }

    /** Gets the playback progress in percent (0 to 100). */
    public interface DurationCallback {
        void onProgress(int progressPercentage);
    }

    /**
     * Watched time grows in whole ticks. For example, 10 ticks add 2500 ms, which
     * getTotalWatchedTime reports as 2 seconds.
     */
    private static final long TICK_MS = 250;

    private final TextureView textureView;
    private final PublishSubject<StateChange> videoStates = PublishSubject.create();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Surface surface;
    private String videoUrl;
    /**
     * release resets this to Stopped without publishing an event.
     */
    private VideoState state = VideoState.Stopped;
    /**
     * Remembers a play() made before the player is ready, so the prepared listener can start
     * playback then.
     */
    private boolean playWhenPrepared;
    private boolean looping = true;
    private boolean cropToFit;
    private int videoWidth;
    private int videoHeight;
    private int scaledHeight;
    private int loopCount;
    private long watchedMs;
    private DurationCallback durationCallback;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once playback leaves Playing. setState also removes any pending tick.
            if (state != VideoState.Playing) {
                return;
            }
            watchedMs += TICK_MS;
            reportProgress(getCurrentPosition());
            handler.postDelayed(this, TICK_MS);
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public Observable<StateChange> getVideoStateObservable() {
        return videoStates;
    }

    public boolean getCropToFit() {
        return cropToFit;
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        requestLayout();
    }

    /** The height the video takes in the view. */
    public int getScaledHeight() {
        return scaledHeight;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /** The seconds of video watched since it was set. */
    public long getTotalWatchedTime() {
        return watchedMs / 1000;
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
        if (player != null) {
            player.setOnBufferingUpdateListener(listener);
        }
    }

    /** Sets the video to play; it loads once the view has its surface. */
    public void setVideoUrl(String url) {
        // For the same URL nothing is reset, so the loop count and watched time carry on.
        if (url.equals(videoUrl)) {
            return;
        }
        release();
        videoUrl = url;
        loopCount = 0;
        watchedMs = 0;
        // Without a surface, onSurfaceTextureAvailable prepares the video later.
        if (surface != null) {
            prepare();
        }
    }

    public void play() {
        playWhenPrepared = true;
        // With a player present, Stopped means a non-looping video reached its end.
        if (player != null && (state == VideoState.Prepared || state == VideoState.Paused || state == VideoState.Stopped)) {
            player.start();
            setState(VideoState.Playing);
        } else if (player == null && surface != null && videoUrl != null) {
            prepare();
        }
    }

    public void pause() {
        // Clearing the flag keeps a prepare still in progress from starting playback.
        playWhenPrepared = false;
        if (player != null && state == VideoState.Playing) {
            player.pause();
            setState(VideoState.Paused);
        }
    }

    /** Plays the video again from its start. */
    public void restart() {
        // While preparing or after an error the player is not sought, and play() alone applies.
        if (player != null && state != VideoState.Preparing && state != VideoState.Error) {
            player.seekTo(0);
        }
        play();
    }

    public void seekTo(int positionMs) {
        if (player != null && state != VideoState.Preparing && state != VideoState.Error) {
            player.seekTo(positionMs);
        }
    }

    /** The video's length in ms, -1 until it is prepared. */
    public int getDuration() {
        // The state checks keep the MediaPlayer from being queried before it is prepared or after
        // an error.
        return player != null && state != VideoState.Preparing && state != VideoState.Error ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return player != null && state != VideoState.Preparing && state != VideoState.Error ? player.getCurrentPosition() : 0;
    }

    private void prepare() {
        player = new MediaPlayer();
        // Every caller checks that a surface exists before calling prepare.
        player.setSurface(surface);
        player.setOnBufferingUpdateListener(bufferingListener);
        player.setOnPreparedListener(mp -> {
            setState(VideoState.Prepared);
            if (playWhenPrepared) {
                play();
            }
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        });
        player.setOnCompletionListener(mp -> {
            // Reports the end of each pass as 100%.
            reportProgress(getDuration());
            if (looping) {
                // loopCount counts the restarts after the first pass. The state stays Playing, so
                // ticks continue through the loop.
                loopCount++;
                mp.seekTo(0);
                mp.start();
            } else {
                setState(VideoState.Stopped);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w("FLFlippableVideoView", "Error " + what + "/" + extra + " playing " + videoUrl);
            setState(VideoState.Error);
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(getContext(), android.net.Uri.parse(videoUrl));
            setState(VideoState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            Log.w("FLFlippableVideoView", "Can't play " + videoUrl, e);
            setState(VideoState.Error);
        }
    }

    private void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        state = VideoState.Stopped;
    }

    private void setState(VideoState newState) {
        state = newState;
        // Removing the tick before posting it again keeps at most one tick pending.
        handler.removeCallbacks(tick);
        if (newState == VideoState.Playing) {
            handler.postDelayed(tick, TICK_MS);
        }
        videoStates.onNext(new StateChange(newState));
    }

    private void reportProgress(int positionMs) {
        int duration = getDuration();
        if (durationCallback != null && duration > 0) {
            // For example, position 15000 and duration 60000 give 1500000 / 60000 = 25. The long
            // multiply keeps positions * 100 from overflowing an int. The duration > 0 check above
            // skips the unknown duration (-1) and a zero divisor.
            durationCallback.onProgress(Math.min(100, Math.max(0, (int) (positionMs * 100L / duration))));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int videoViewWidth = width;
        int videoViewHeight = height;
        // Until the video reports its size, the texture fills the whole view.
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Example: a 1080x1920 view with a 1280x720 video. Fitting uses min(0.84375, 2.667)
            // and gives 1080x608. Cropping uses max and gives 3413x1920.
            float scale = cropToFit
                    ? Math.max((float) width / videoWidth, (float) height / videoHeight)
                    : Math.min((float) width / videoWidth, (float) height / videoHeight);
            videoViewWidth = Math.round(videoWidth * scale);
            videoViewHeight = Math.round(videoHeight * scale);
        }
        // Capped at the view's height, so a cropped video counts only the visible part.
        scaledHeight = Math.min(videoViewHeight, height);
        textureView.measure(MeasureSpec.makeMeasureSpec(videoViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(videoViewHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the texture. A cropped texture is wider than the view, so x goes negative and
        // the overflow is trimmed evenly on both sides.
        int x = (right - left - textureView.getMeasuredWidth()) / 2;
        int y = (bottom - top - textureView.getMeasuredHeight()) / 2;
        textureView.layout(x, y, x + textureView.getMeasuredWidth(), y + textureView.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (videoUrl != null && player == null) {
            prepare();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        release();
        // The player is released first, then the surface it drew into. Returning true lets
        // TextureView release the SurfaceTexture.
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
