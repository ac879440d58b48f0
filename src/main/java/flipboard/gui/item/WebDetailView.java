/*
 * Shows an item's web page inside the detail activity, with a toolbar, progress feedback and an
 * optional reader view. A constructor inflates the phone or tablet layout, finds the toolbar,
 * reads the reader scripts from assets, configures the web view and, for a loadable item, starts
 * loading its URL. The web view client callbacks track currentUrl, show and hide loading feedback,
 * and inject the readability script after a page finishes. If the script yields a reader document,
 * the toolbar gets a reference to this view and loadReaderDocument can open it in a dialog. While
 * attached, a delayed runnable watches for slow progress and can clear the cache and reload once.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import okio.Okio;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.ReaderPopup;
import flipboard.gui.ReaderDialogFragment;
import flipboard.gui.ReaderResult;
import flipboard.gui.ReaderRepository;
import flipboard.gui.ReaderChromeClient;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.ConfigSettings;
import flipboard.service.FlipboardManager;
import flipboard.service.AppPreferences;

import events.EditionChangedEvent;
import reactive.ObservableHelper;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import app.ui.FlWebViewClient;
import app.ui.Logger;
import app.ui.ReaderFeatures;
import app.ui.SnackbarHelper;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import json.FlipmagVariables;

import kotlin.Unit;

public class WebDetailView extends FrameLayout {
    private static final Logger LOG = Logger.forTag("webdetailview");

    /**
     * Read once when the class loads. It decides both the layout and where the toolbar is found,
     * for every instance.
     */
    private static final boolean useTabletLayout = FlipboardManager.getInstance().isTablet();

    private FLToolbar toolbar;
    private String currentUrl;

    ProgressBar progressBar;
    private FLWebView webView;
    final FlipboardManager manager = FlipboardManager.getInstance();
    /**
     * Kept up to date by the web client. goBack compares the history size with depth + 1 to notice
     * a step back to the starting page.
     */
    private int backNavigationDepth = 1;
    /**
     * Null when built with the two-argument constructor. In that case no URL is loaded,
     * readability is never injected and no referrer is set.
     */
    private final FeedItem item;
    private View loadingView;
    /**
     * Uptime of the last back press that was accepted. Presses that are rejected don't update it.
     */
    private long lastBackPressTime;
    private String readabilityScript;
    private String readerHtml;
    private ReaderDocument readerDocument;
    private ReaderPopup readerPopup;
    private ReaderDialogFragment readerDialog;
    /**
     * onPageFinished fires for every page, so this flag limits injection to one attempt per view,
     * even if parsing the result fails.
     */
    private boolean readabilityInjected = false;
    private DetailActivity detailActivity;
    private boolean readerModeEnabled = ReaderFeatures.isReaderEnabled();
    private FlWebViewClient.Listener listener;

    /**
     * Read once when the view is built. It gates both scheduling and cancelling of the cache
     * check.
     */
    private final boolean cacheReloadEnabled = ConfigSettings.getConfigSetting().getEnableWebViewReloadCache();

    /**
     * The bar's progress at the previous check, used to measure how far loading advanced between
     * checks.
     */
    private int lastProgress = 0;
    private Handler handler = new Handler();
    private boolean cacheCleared = false;
    /**
     * Example with limit 10 and lastProgress 0: progress 6 gives delta 6, which is within the
     * limit, so the cache is cleared and currentUrl reloaded once. Progress 40 instead records 40
     * and checks again after the timeout. A delta of zero or less, or a reset already done, stops
     * the checks.
     */
    private Runnable clearCacheRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar == null) return;
            final int progress = progressBar.getProgress();
            final int delta = progress - lastProgress;

            if (!cacheCleared && cacheReloadEnabled && delta > 0) {
                if (delta <= ConfigSettings.getConfigSetting().getWebViewClearCacheProgressLimit()) {
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.loadUrl(currentUrl);
                    cacheCleared = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("url", currentUrl);
                    FlipboardManager.getInstance().getAnalytics().logEvent("web_detail_view_reset", bundle);
                } else {
                    lastProgress = progressBar.getProgress();
                    handler.postDelayed(clearCacheRunnable, ConfigSettings.getConfigSetting().getWebViewClearCacheTimeout());
                }
            }
        }
    };

    /**
     * Builds the web view without loading anything. The caller then loads content through
     * loadUrlWithWideViewport or loadHtml.
     */
    public WebDetailView(DetailActivity context, FlWebViewClient.Listener listener) {
        super(context);
        this.item = null;
        this.detailActivity = context;
        this.listener = listener;

        final int id = getLayoutId();
        inflate(getContext(), id, this);

        initToolbar();
        loadReadabilityScripts(context.getAssets());
        setUpWebView();
    }

    public WebDetailView(DetailActivity context, FeedItem item, FlWebViewClient.Listener listener) {
        super(context);
        this.item = item;
        this.detailActivity = context;
        this.listener = listener;

        final int id = getLayoutId();
        inflate(getContext(), id, this);

        DetailActivity.bindFeedItem(this, item, context);
        initToolbar();
        // AMP items load their AMP URL; all others load the source URL.
        String webURL = item.isAMP() ? item.sourceAMPURL : item.getSourceURL();

        // Statuses can carry a source URL but are never loaded in the web view.
        if (!item.isStatus() && webURL != null) {
            // When this branch is skipped, webView stays null and the scripts are not loaded.
            // goBack and getFlWebViewClient check for a null webView.
            loadReadabilityScripts(context.getAssets());
            setUpWebView();
            loadUrl(webURL);
        }
    }

    private void loadUrl(String url) {
        LOG.log("load url in webdetailView %s", url);
        // Stored before loading so the cache-reset runnable reloads this address. onPageFinished
        // later replaces it with the URL that actually finished.
        currentUrl = url;
        webView.loadUrl(url);
    }

    private void initToolbar() {
        if (!useTabletLayout) {
            toolbar = (FLToolbar) findViewById(IdRes.toolbar);
        } else {
            // On tablets the toolbar is nested inside the social bar, not found directly by id.
            final SocialBarTablet actionBar = (SocialBarTablet) findViewById(IdRes.social_bar);
            toolbar = actionBar.toolbar;
        }
    }

    private void setUpWebView() {
        Activity c = (Activity) getContext();
        // Null when the activity has no section. It is passed to both clients.
        final String sectionId = this.detailActivity.getSection() != null ? this.detailActivity.getSection().getRemoteId() : null;
        webView = (FLWebView) findViewById(IdRes.web_view);
        final WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        loadingView = findViewById(IdRes.loading_indicator);
        progressBar = (ProgressBar) findViewById(IdRes.progress_bar);
        // progressBar may be missing from the layout, in which case the following is not done
        // The Chrome client is used to observe the download progress, to provide the user with a progress bar.
        if (progressBar != null) {
            webView.setWebChromeClient(new ReaderChromeClient(sectionId, item) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // A completed load is animated back to 0, so the bar empties rather than
                    // staying full. onPageLoadEnded also resets it to 0.
                    if (newProgress == 100) {
                        newProgress = 0;
                    }

                    // Animates the bar's "progress" property from its current value to the new one
                    // over 200 ms at a constant rate.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", newProgress);
                    animation.setDuration(200);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            });
        }

        FlWebViewClient webViewClient = new FlWebViewClient(c, sectionId, item) {
            @Override
            public void onBackStackDepthChanged(int depth) {
                // Stored for goBack's start-of-history check.
                backNavigationDepth = depth;
            }

            @Override
            public void onCloseRequested() {
                c.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                FlWebViewClient.LOG.log("load resource %s", url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                FlWebViewClient.LOG.log("page finished %s", url);
                // Records the finished (possibly redirected) URL before ending the loading state
                // and trying readability injection.
                currentUrl = url;
                super.onPageFinished(view, url);
                onPageLoadEnded();
                injectReadability(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FlWebViewClient.LOG.log("page started %s", url);
                super.onPageStarted(view, url, favicon);
                showLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                FlWebViewClient.LOG.log("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                onPageLoadEnded();
            }
        };
        // The listener is optional; the client is installed either way.
        if (listener != null) {
            webViewClient.setListener(listener);
        }
        webView.setFlWebViewClient(webViewClient);

        if (item != null) {
            ValidItem validItem = ValidItemConverterKt.toValidItem(item, false);
            // A referrer is set only when the item converts to a clickable item; any other result
            // leaves it unset.
            if (validItem instanceof ValidClickableItem) {
               this.webView.referrerItem = (ValidClickableItem) validItem;
            }
        }
    }

    /**
     * Reads three assets as UTF-8. The injected script is Readability.js, then a newline, then the
     * extractor. If any file fails to open or read, both fields stay null and only a log line is
     * written.
     */
    private void loadReadabilityScripts(AssetManager assets) {
        try {
            InputStream readabilityFile = assets.open("Readability.js");
            InputStream jsFile = assets.open("reader-extract.js");
            InputStream htmlFile = assets.open("reader.html");

            String readability = Okio.buffer(Okio.source(readabilityFile)).
                    readByteString().string(StandardCharsets.UTF_8);
            String js = Okio.buffer(Okio.source(jsFile)).
                    readByteString().string(StandardCharsets.UTF_8);
            String html = Okio.buffer(Okio.source(htmlFile)).
                    readByteString().string(StandardCharsets.UTF_8);
            readabilityScript = readability + "\n" + js;
            readerHtml = html;
        } catch (IOException e) {
            LOG.log("Can't open readability related files");
        }
    }

    private void injectReadability(WebView view) {
        // Runs only for an item-backed view with reader mode enabled, and only once.
        if(view == null || item == null || !readerModeEnabled || readabilityInjected) return;
        readabilityInjected = true;

        view.evaluateJavascript(readabilityScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // The script's return value is parsed as JSON into a ReaderDocument. A syntax
                    // error is only logged, and no reader option is offered.
                    readerDocument = FlipmagVariables.fromJson(value, ReaderDocument.class);
                    if(hasReaderDocument()) {
                        toolbar.setWebDetailView(WebDetailView.this);

                        if(ReaderFeatures.shouldShowReaderEdu()) {
                            showReaderPopupWhenReady();
                        }
                    }
                }  catch (JsonSyntaxException e) {
                    LOG.log("Error parsing the reader json to ReaderDocument class");
                }
            }
        });
    }

    private int getLayoutId() {
        if (useTabletLayout) {
            return LayoutRes.web_detail_view_tablet;
        } else {
            return LayoutRes.web_detail_view;
        }
    }

    /**
     * All three levels must be present. A payload without a document counts as no reader document.
     */
    private boolean hasReaderDocument() {
        return readerDocument != null &&
                readerDocument.getPayload() != null &&
                readerDocument.getPayload().getDocument() != null;
    }

    /**
     * Closes the reader dialog and loads the URL from the result in this web view, which also
     * updates currentUrl.
     */
    private void onReaderSuccess(ReaderResult readerResult) throws Throwable {
        readerDialog.dismiss();
        loadUrl(readerResult.getUrl());
    }

    private void onReaderError(Throwable e) throws Throwable {
        readerDialog.dismiss();
    }

    /**
     * Declared to return Unit so it can be passed to ReaderPopup as a method reference for the
     * dismiss callback.
     */
    private Unit dismissReaderPopup() {
        readerPopup.dismiss();
        return null;
    }

    private void showReaderPopup(View readerModeIconView) {
        // Anchors a vertical tooltip with the reader-view text to the toolbar's reader-mode icon.
        // It can be dismissed by touching outside it.
        readerPopup = new ReaderPopup(
                getContext(),
                readerModeIconView,
                ReaderPopup.Orientation.VERTICAL,
                true,
                null,
                StringRes.reader_view_tooltip,
                null,
                true,
                null,
                this::dismissReaderPopup);

        readerPopup.setOutsideTouchable(true);
        readerPopup.setTouchDismissible(true);
        readerPopup.show();

        // When the education tooltip is due, the "reader_view_visited" flag in global preferences
        // is set to true, written asynchronously with apply.
        if(ReaderFeatures.shouldShowReaderEdu()) {
            SharedPreferences prefs = AppPreferences.getGlobalPrefs();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("reader_view_visited", true);
            prefsEditor.apply();
        }
    }

    public void loadHtml(String html) {
        // Loads the markup directly; currentUrl is not changed by this call.
        webView.loadData(html, "text/html", "utf-8");
    }

    public void loadReaderDocument() {
        // Pull quotes follow readerOnly, and an edition title is passed only when hasReaderTitle
        // is true.
        boolean showPullQuotes = detailActivity.readerOnly;
        String editionTitle = detailActivity.hasReaderTitle?detailActivity.readerTitle:null;
        // The dialog is created only when the item has an id and the activity has a detail
        // section.
        if(item.getId() != null && detailActivity.detailSection != null) {
            readerDialog = ReaderDialogFragment.newInstance(this.readerDocument, this.readerHtml,
                    item.getId(), detailActivity.detailSection.getRemoteId(),
                    showPullQuotes, editionTitle);
            readerDialog.show(detailActivity.getSupportFragmentManager(), "reader_view_fragment");
        }

        // The result stream is subscribed to in every case and stops once the dialog is dismissed.
        // A success loads the result URL, and an error just closes the dialog.
        ReaderRepository.Companion.getInstance()
            .fetchReaderResult()
            .doOnNext(WebDetailView.this::onReaderSuccess)
            .doOnError(WebDetailView.this::onReaderError)
            .takeUntil(ObservableHelper.untilDismissed(readerDialog))
            .subscribe(new EditionChangedEvent<>());
    }


    /**
     * Load the url with wide viewport and overview mode set to the given boolean.
     * @param url The web page to load.
     * @param useWideViewport True if viewport mode should be set to wide mode, false for narrow mode.
     */
    public void loadUrlWithWideViewport(String url, boolean useWideViewport) {
        // Wide viewport and overview mode are always switched together before the load.
        webView.getSettings().setUseWideViewPort(useWideViewport);
        webView.getSettings().setLoadWithOverviewMode(useWideViewport);

        loadUrl(url);
    }

    public boolean goBack() {
        // Returns true only if the web view stepped back. Example: presses at 1000 and 1300 ms
        // give the second a gap under 400, so it is rejected. A press at 1500 ms is accepted
        // because the stored time is still 1000.
        long pressed = SystemClock.uptimeMillis();
        if (manager.isSwipeInProgress() || pressed - lastBackPressTime < 400) {
            return false;
        }
        lastBackPressTime = pressed;
        if (webView != null && webView.canGoBack()) {
            // When the history has exactly one entry more than the tracked depth, this step
            // returns to the start, so the listener is told before navigating.
            if (webView.copyBackForwardList().getSize() == backNavigationDepth + 1 && listener != null) {
                listener.onBackToStart();
            }
            webView.goBack();
            return true;
        }
        return false;
    }

    void onPageLoadEnded() {
        // The UI work is posted to the main thread through the manager.
        manager.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                // progressBar may be missing from the layout, in which case the following is not done
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }

                // cancel the clearCacheRunnable
                if (cacheReloadEnabled) {
                    // The page ended, so the pending stall check is dropped and no cache reset
                    // follows.
                    handler.removeCallbacks(clearCacheRunnable);
                }

                // Only the tablet indicator fades out. It is set to GONE after the fade's duration
                // so the animation can finish first.
                if (FlipboardManager.getInstance().isTablet() && loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                    final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingView.startAnimation(fadeOut);
                    manager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    }, fadeOut.getDuration());
                }
            }
        });
    }

    void showLoadingIndicator() {
        SnackbarHelper.trace("WebDetailView:showLoadingIndicator");
        final View progress;
        // Tablets show the loading view and phones show the progress bar.
        if (FlipboardManager.getInstance().isTablet()) {
            progress = loadingView;
        } else {
            progress = progressBar;
        }

        // Fades in only when the indicator is not already visible, so repeated page starts don't
        // restart the animation.
        if (progress != null && progress.getVisibility() != View.VISIBLE) {
            progress.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void showReaderPopupWhenReady() {
        View readerModeIconView = toolbar.getReaderModeIconView();
        if (readerModeIconView == null) return;

        // Deferred with post so the popup is created on a later pass of the icon's UI thread, with
        // the icon already in place.
        readerModeIconView.post(() -> showReaderPopup(readerModeIconView));
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public FlWebViewClient getFlWebViewClient() {
        // Null until the web view has been set up.
        if (webView != null) {
            return webView.getFlWebViewClient();
        } else {
            return null;
        }
    }

    public FLWebView getWebView() {
        return webView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cacheReloadEnabled) {
            // Starts the stall check one timeout after attaching.
            handler.postDelayed(clearCacheRunnable, ConfigSettings.getConfigSetting().getWebViewClearCacheTimeout());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cacheReloadEnabled) {
            // Cancels any pending stall check and stops loading, so no reload fires after the view
            // leaves the window.
            handler.removeCallbacks(clearCacheRunnable);
        }
        if (webView != null) {
            webView.stopLoading();
        }
    }
}
