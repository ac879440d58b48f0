// Stand-in for the YouTube Android Player API (not served by any registry), under the renamed names the app
// calls: g7.c_2 is YouTubePlayer, with its listeners and provider.
package g7;

public interface c_2 {
    /** YouTubePlayer.OnFullscreenListener: j is onFullscreen(isFullscreen). */
    interface a_2 {
        void j(boolean fullscreen);
    }

    /** YouTubePlayer.OnInitializedListener: a is onInitializationFailure, m is onInitializationSuccess. */
    interface b_2 {
        void a(d_2 provider, g7.b_2 result);

        void m(d_2 provider, c_2 player, boolean wasRestored);
    }

    /** YouTubePlayer.PlaybackEventListener: a onBuffering, b onPlaying, c onPaused, d onStopped, e onSeekTo. */
    interface c_3 {
        void a(boolean buffering);

        void b();

        void c();

        void d();

        void e(int positionMillis);
    }

    /** YouTubePlayer.Provider: what initializes a player (the player fragment). */
    interface d_2 {
    }

    /** addFullscreenControlFlag(flag). */
    void b(int flag);

    /** setOnFullscreenListener(listener). */
    void d(a_2 listener);

    /** setPlaybackEventListener(listener). */
    void a(c_3 listener);

    /** loadVideo(videoId): loads and plays the video. */
    void c(String videoId);

    boolean isPlaying();

    void pause();

    void release();
}
