// Stand-in for the YouTube Android Player API (not served by any registry), under the renamed names the app
// calls: g7.d_2 is YouTubePlayerSupportFragment. The stand-in plays a video in a web view, on YouTube's embed page
// (https://www.youtube.com/embed/<video id>).
package g7;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class d_2 extends Fragment implements c_2.d_2 {
    private c_2.b_2 listener;
    private WebView webView;

    /** initialize(developerKey, listener): the listener gets the player once the fragment's view is there. */
    public void z0(String developerKey, c_2.b_2 listener) {
        this.listener = listener;
        if (webView != null) {
            listener.m(this, new Player(), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.m(this, new Player(), savedInstanceState != null);
        }
    }

    private class Player implements c_2 {
        private boolean playing;
        private c_2.c_3 playbackListener;

        @Override
        public void b(int flag) {
        }

        @Override
        public void d(c_2.a_2 listener) {
        }

        @Override
        public void a(c_2.c_3 listener) {
            playbackListener = listener;
        }

        @Override
        public void c(String videoId) {
            webView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
            playing = true;
            if (playbackListener != null) {
                playbackListener.b();
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void pause() {
            webView.onPause();
            playing = false;
            if (playbackListener != null) {
                playbackListener.c();
            }
        }

        @Override
        public void release() {
            playing = false;
            webView.stopLoading();
        }
    }
}
