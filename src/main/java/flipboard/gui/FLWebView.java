/*
 * WebView that sets itself up at construction and routes loads through the shared manager.
 * initWebView sets the chrome client, JavaScript from config, DOM storage, the user agent and
 * force-dark options, copies every account's cookies into the CookieManager and hands downloads to
 * an ACTION_VIEW intent. Both load methods wait for the manager by re-running themselves through
 * runWhenReady; loadUrl also offers non-allowed schemes to other apps and adds app, language and
 * Referer headers. Touch tracking reports drag and scroll deltas to a listener, and window
 * visibility pauses or resumes the page.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import util.DisplayUtils;
import util.MathUtils;
import util.StringFormatter;
import util.ViewUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.model.ValidClickableItem;
import flipboard.service.Account;
import flipboard.service.ConfigSettings;
import flipboard.service.FlipboardManager;

import app.resources.StringRes;
import app.ui.CrashReportKt;
import app.ui.FlWebViewClient;
import app.ui.Logger;
import app.ui.SnackbarHelper;

import referrer.ReferrerUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import okhttp3.HttpUrl;

public class FLWebView extends WebView {
    private final FlipboardManager flipboardService;
    private static final Logger LOG = Logger.create("FLWebView");

    /**
     * Schemes that loadUrl keeps in this view; a URL with any other scheme is first offered to
     * other apps.
     */
    public static final List<String> allowedSchemes = MathUtils.listOf(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});

    public static final List<String> marketSchemes = MathUtils.listOf(new String[]{"market", "android-app"});
    /**
     * When set, loadUrl builds the Referer header from this item instead of from the URL.
     */
    public ValidClickableItem referrerItem;

    /**
     * Raw screen Y at the last ACTION_DOWN; reset to 0 on ACTION_UP.
     */
    private float touchDownY;

    /**
     * Scroll Y at the last ACTION_DOWN, subtracted on each move to give how far the page scrolled
     * during the gesture.
     */
    private float touchDownScrollY;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flipboardService = FlipboardManager.getInstance();

        initWebView();
    }

    private void initWebView() {
        setWebChromeClient(new ReaderChromeClient());

        WebSettings settings = getSettings();
        // JavaScript stays at the WebView default unless the config turns it on.
        if (ConfigSettings.getConfigSetting().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);
        // append flipboard to the user agent
        settings.setUserAgentString(SnackbarHelper.formatFlipboardAndroidUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(settings, ViewUtils.isDarkMode(getContext()) ? 2 : 0); // Dark Mode: 2, Light Mode: 0
        }
        // True when the config allows dark mode for all pages or the user preference does; only
        // when both are false is the strategy limited below.
        boolean availableAndThemeSetToDarkMode = (ConfigSettings.getConfigSetting().getAllowWebViewDarkModeForAllWebPages() ||
                FlipboardManager.getInstance().getPreferences().getBoolean("pref_key_allow_web_view_force_dark_mode", false));
        if (!availableAndThemeSetToDarkMode && WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
            WebSettingsCompat.setForceDarkStrategy(settings, 1); // WEB_THEME_DARKENING_ONLY
        }
        LOG.debug("init webview with user-agent: %s", settings.getUserAgentString());

        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
            // Each account's cookies are set as name=value under their own domain, and flush
            // writes them to storage after each account that has cookies.
            for (Account account : flipboardService.getAccountManager().accounts.values()) {
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie c : cookies) {
                        String cookieString = StringFormatter.format("%s=%s", c.getName(), c.getValue());
                        cookieManager.setCookie(c.getDomain(), cookieString);
                    }
                    cookieManager.flush();
                }
            }
        } catch (Exception ex) {
            // Any failure here is handled as fatal for the screen: it is logged, an error is
            // shown, the host activity is finished and the download listener is never set. The
            // context must be the app's activity class or these casts throw.
            Logger.instance.error(ex);
            CrashReportKt.logNonFatal(ex, "Error with init");
            ToastUtil.showError((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.errorGeneric));
            ((FlipboardActivity) getContext()).finish();
            return;
        }

        // hand downloads to another app
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Defers the load until the manager is ready; the deferred runnable calls the public override,
     * which checks readiness again. A NullPointerException from the platform load is logged and
     * shown as a generic error instead of crashing.
     */
    private void loadDataSafely(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, boolean alreadyScheduled) {
        if (!flipboardService.isReady()) {
            flipboardService.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }

        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException ex) {
            Logger.instance.error(ex);
            CrashReportKt.logNonFatal(ex, "Error with loadDataWithBaseURL");
            ToastUtil.showError((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.errorGeneric));
        }
    }

    public FlWebViewClient getFlWebViewClient() {
        return flWebViewClient;
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        loadDataSafely(baseUrl, data, mimeType, encoding, historyUrl, false);
    }


    @Override
    public void loadUrl(final String url) {

        Uri uri = Uri.parse(url);

        if (!FLWebView.allowedSchemes.contains(uri.getScheme())) {
            // open links with other schemes in another app when one can handle them
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // If no app can handle the intent, the URL falls through and is loaded here anyway.
            if (DisplayUtils.canResolveIntent(getContext(), intent)) {
                getContext().startActivity(intent);
                return;
            }
        }

        if (!flipboardService.isReady()) {
            flipboardService.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    // Re-enters loadUrl, so the scheme check runs again once the manager is ready.
                    loadUrl(url);
                }
            });
            return;
        }

        Map<String, String> additionalHttpHeaders = new androidx.collection.ArrayMap<String, String>();
        // The app header is version, build id and device model joined by dashes; Accept-Language
        // takes the Locale toString form, e.g. en_US.
        additionalHttpHeaders.put("X-Flipboard-App", StringFormatter.format("%s-%s-%s", FlipboardManager.getInstance().getAppVersion(), FlipboardManager.getInstance().buildId(), FlipboardManager.getInstance().getDeviceModel()));
        additionalHttpHeaders.put("Accept-Language", Locale.getDefault().toString());

        HttpUrl httpUri = HttpUrl.parse(url);
        // HttpUrl.parse returns null for URLs that are not http or https, such as javascript:,
        // which keeps the user-gesture requirement for them.
        boolean playVideosWithoutUserInteraction = (httpUri != null && ConfigSettings.getConfigSetting().getDomainsToAllowAutoPlayInWebView().contains(httpUri.host()));
        // media may auto-play on the configured domains
        getSettings().setMediaPlaybackRequiresUserGesture(!playVideosWithoutUserInteraction);

        try {
            if (referrerItem != null) {
                String referrerUrl = ReferrerUtils.referrerForItem(referrerItem);
                additionalHttpHeaders.put("Referer", referrerUrl);
            } else {
                String referrerUrl = ReferrerUtils.referrerForUrl(url);
                additionalHttpHeaders.put("Referer", referrerUrl);
            }

            super.loadUrl(url, additionalHttpHeaders);
        } catch (NullPointerException ex) {
            LOG.error(ex);
            CrashReportKt.logNonFatal(ex, "Error with loadUrl");
            ToastUtil.showError((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.errorGeneric));
        }

        // Focus is requested even when the load threw and was caught above.
        requestFocus();
    }


    public interface OverScrollListener {
        void onOverScrolled2(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public OverScrollListener scrollListener;

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Forwarded after the platform has handled the over-scroll.
        if (scrollListener != null) {
            scrollListener.onOverScrolled2(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public interface TouchMoveListener {
        void onTouchMove(FLWebView webView, MotionEvent event, float deltaY, float scrollDeltaY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only events with action index 0 are tracked, and getAction is compared unmasked, so
        // secondary-pointer actions match no case.
        if (event.getActionIndex() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getRawY();
                    touchDownScrollY = getScrollY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchDownY = 0;
                    touchDownScrollY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchListener != null && touchDownY >= 0) {
                        // deltaY is the finger's raw movement since the press and scrollDeltaY the
                        // page's scroll since then, e.g. press at raw Y 500 with scroll 0, then a
                        // move at 420 after the page scrolled 80 gives -80 and 80.
                        touchListener.onTouchMove(this, event, event.getRawY() - touchDownY, getScrollY() - touchDownScrollY);
                    }
                    break;
            }
        }
        try {
            return super.onTouchEvent(event);
        } catch (NullPointerException e) {
            // A NullPointerException from the platform handler is logged and the event is reported
            // as consumed.
            Logger.instance.error(e);
            return true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only GONE pauses; INVISIBLE neither pauses nor resumes.
        if (visibility == View.GONE) {
            onPause();
            LOG.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == View.VISIBLE) {
            onResume();
            LOG.debug("visibility VISIBILE, resuming FLWebView");
        }
    }


    private FlWebViewClient flWebViewClient;

    /**
     * Installs the client on the WebView and keeps a typed reference; a client set through plain
     * setWebViewClient is not returned by getFlWebViewClient.
     */
    public void setFlWebViewClient(FlWebViewClient flwvc) {
        super.setWebViewClient(flwvc);
        flWebViewClient = flwvc;
    }

    private TouchMoveListener touchListener;

    public void setTouchListener(TouchMoveListener listener) {
        touchListener = listener;
    }

    @Override
    public void stopLoading() {
        SnackbarHelper.log("FLWebView:stopLoading");
        super.stopLoading();
    }

}
