/*
 * Runs a browser screen for one link. createIntent packs the app, meta info and link into extras,
 * and onCreate rebuilds them and then either restores a cached tab for the same link or loads the
 * link afresh. Every finished page load updates lastOpenedUrl and posts the page's URL and title
 * to the API on a shared single-thread executor; a script in the answer is run in the page on the
 * UI thread. Each onStop saves the web view's state and lastOpenedUrl into the process-wide
 * repository as the tab for this link.
 */
package com.rallelio.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallelio.sdk.internal.browser.CachedBrowserState;
import com.rallelio.sdk.internal.commands.PostBrowserActivityCommand;
import com.rallelio.sdk.internal.core.FailableReceiver;
import com.rallelio.sdk.internal.models.App;
import com.rallelio.sdk.internal.models.BrowserActivityResponse;
import com.rallelio.sdk.internal.models.MetaInfo;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.models.Link;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's browser: opens a partner's link in a web view and reports each page it has loaded to the API (running the
 * script the API answers with); when the user leaves it, it is kept as a browser tab, and a tab opens it again
 * where the user left it.
 */
public class WebViewActivity extends Activity {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    private static final String EXTRA_PACKAGE_NAME = "com.rallelio.sdk.extra.PACKAGE_NAME";
    private static final String EXTRA_SOURCE_TOKEN = "com.rallelio.sdk.extra.SOURCE_TOKEN";
    private static final String EXTRA_APP_NAME = "com.rallelio.sdk.extra.APP_NAME";
    private static final String EXTRA_ICON_URL = "com.rallelio.sdk.extra.ICON_URL";
    private static final String EXTRA_UNSUPPORTED_URL = "com.rallelio.sdk.extra.UNSUPPORTED_URL";
    private static final String EXTRA_LINK = "com.rallelio.sdk.extra.LINK";
    static final String EXTRA_IS_TAB = "com.rallelio.sdk.extra.IS_TAB";

    /**
     * Static and single-threaded, so reports from every instance of this screen are sent one at a
     * time, in the order pages finished.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ButtonRepository repository;
    private App app;
    private MetaInfo metaInfo;
    private Link link;
    private WebView webView;
    private String lastOpenedUrl;

    public static Intent createIntent(Context context, App app, MetaInfo metaInfo, Link link, boolean isTab) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
        intent.putExtra(EXTRA_SOURCE_TOKEN, metaInfo.getSourceToken());
        intent.putExtra(EXTRA_APP_NAME, metaInfo.getAppName());
        // The icon extra is set only when there is an icon; otherwise onCreate builds its meta
        // info with a null icon.
        if (metaInfo.getIcon() != null) {
            intent.putExtra(EXTRA_ICON_URL, metaInfo.getIcon().getUrl());
        }
        intent.putExtra(EXTRA_UNSUPPORTED_URL, metaInfo.isUnsupportedUrl());
        intent.putExtra(EXTRA_LINK, link.getBrowserLink());
        intent.putExtra(EXTRA_IS_TAB, isTab);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = ButtonRepository.getInstance(this);
        Intent intent = getIntent();
        Uri iconUrl = intent.getParcelableExtra(EXTRA_ICON_URL);
        app = new App(intent.getStringExtra(EXTRA_PACKAGE_NAME));
        metaInfo = new MetaInfo(intent.getStringExtra(EXTRA_SOURCE_TOKEN), intent.getStringExtra(EXTRA_APP_NAME),
                iconUrl != null ? new MetaInfo.Icon(iconUrl) : null, intent.getBooleanExtra(EXTRA_UNSUPPORTED_URL, false));
        link = new Link(intent.<Uri>getParcelableExtra(EXTRA_LINK));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Kept so that onStop caches the page the user was last on, not the link they came
                // in by.
                lastOpenedUrl = url;
                postBrowserActivity(url, view.getTitle());
            }
        });
        setContentView(webView);

        if (intent.getBooleanExtra(EXTRA_IS_TAB, false)) {
            // The repository keeps at most one tab per link; once it is found, its saved state is
            // restored and the fresh load below is skipped.
            for (CachedBrowserState state : repository.getCachedBrowserStates()) {
                if (link.getBrowserLink().equals(state.getLink().getBrowserLink())) {
                    // the tab is open again: it leaves the bar until the user leaves the browser
                    repository.removeBrowserState(state);
                    lastOpenedUrl = state.getLastOpenedUrl();
                    // restoreState returns null when the bundle holds no usable history, and the
                    // tab then reloads its last opened URL.
                    if (webView.restoreState(state.getBrowserStateBundle()) == null) {
                        webView.loadUrl(lastOpenedUrl);
                    }
                    return;
                }
            }
        }
        // Also set here so that onStop has a URL even if no page finishes before the user leaves.
        lastOpenedUrl = link.getBrowserLink().toString();
        webView.loadUrl(lastOpenedUrl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so each time the user leaves, the tab is rebuilt from the current
        // history and last URL, replacing the older tab of this link.
        CachedBrowserState state = new CachedBrowserState(metaInfo, link, app, lastOpenedUrl);
        // Fills the bundle the cached state carries before the state is handed to the repository.
        webView.saveState(state.getBrowserStateBundle());
        repository.cacheBrowserState(state);
    }

    private void postBrowserActivity(String url, String title) {
        JSONObject activity = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a page without a title is
            // reported with an empty activity.
            activity.put("title", title);
        } catch (JSONException ignored) {
        }
        EXECUTOR.execute(new PostBrowserActivityCommand(url, metaInfo.getSourceToken(), null, null,
                Collections.<String>emptyList(), activity, repository.getApi(), repository.getStorage(),
                new FailableReceiver<BrowserActivityResponse>() {
                    @Override
                    public void onResult(final BrowserActivityResponse response) {
                        // An answer without a script leaves the page as it is.
                        if (response != null && response.getScript() != null) {
                            // A WebView must be used on the UI thread, so the script is posted
                            // there from the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.evaluateJavascript(response.getScript(), null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // A failed report is only logged; the page stays loaded and later pages
                        // are still reported.
                        ButtonLog.warn(TAG, "Could not report the page view: " + error.getMessage());
                    }
                }));
    }
}
