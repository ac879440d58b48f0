/*
 * Shows a paginated web article as a stack of flippable pages, drawing slices of a single WebView
 * onto each page canvas and mixing in native ad views. The constructor inflates a phone or tablet
 * layout, configures the WebView and stores the URL, and the first onLayout loads it once the view
 * has a size, filling the WindowData that the page script reads through the JavaScript interface.
 * The script reports back through bridge URLs handled by the inner web client. When pagination
 * finishes, scroll-size queries set the content width and height, and getPageCount divides these
 * by the page size. drawPage and setCurrentPage turn a flip index into a content offset by
 * subtracting the ad pages registered before it.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import util.DisplayUtils;
import util.MathUtils;

import flipboard.activities.BaseActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.PageView;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLWebView;
import flipboard.gui.FlipPageBase;
import flipboard.gui.SocialBarTablet;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UrlUtils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.IntentFactory;
import flipboard.util.MeteringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import resources.AnimRes;
import app.resources.ColorRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

import json.FlipmagVariables;
import json.SerializableBase;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.ReplaySubject;
import io.reactivex.rxjava3.subjects.Subject;

import app.ui.FlWebViewClient;
import app.ui.Logger;
import app.ui.SnackbarHelper;
import app.ui.VideoLauncher;

import app.usage.PageReadyTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipmagDetailView extends FlipPageBase implements FlipPage {
    public static final Logger LOG = Logger.create("flipmag");

    /**
     * Settings handed to the page script as JSON by FLBridge.getFlipmagVariables and filled in by
     * loadFlipmagUrl; the boxed fields stay null until something assigns them.
     */
    public static class WindowData extends SerializableBase {
        Boolean articleViewIsVisible;
        Boolean flipboardAndroidAllowMultipleImageParams;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardCloseAction;
        String flipboardEndOfArticleHTML;
        String flipboardFtEid;
        Boolean flipboardMagazine;
        MeteringHelper.MeteringFooter flipboardMagazineData;
        Boolean flipboardNativeAdManagerEnabled;
        Boolean flipboardNativeFlip;
        Boolean flipboardNeedsPageReady;
        Integer flipboardOrientation;
        PageSizes flipboardPageSizes;
        String flipboardServiceSubscriptionStatus;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardSignalTapToClose;
        /**
         * In density-independent units: the social bar's pixel height divided by the display
         * density.
         */
        float flipboardSocialBarHeight;
        Boolean flipboardUsageEnabled;
        Boolean flipboardUseClickEventsInsteadOfTaps;
    }


    /**
     * Exposed to page JavaScript under the name FLBridgeAndroid; only the methods annotated with
     * JavascriptInterface can be called from the page. It holds the same WindowData instance that
     * the view mutates.
     */
    static class FLBridge {
        private WindowData windowData;

        FLBridge(WindowData windowData) {
            this.windowData = windowData;
        }

        @JavascriptInterface
        public String getFlipmagVariables() {
            // Serializes on every call, so the page sees whatever loadFlipmagUrl has written into
            // the shared WindowData by that moment.
            return FlipmagVariables.toJson(windowData);
        }

        @JavascriptInterface
        public void log(String msg) {
            LOG.log("androidjs.log %s", msg);
        }
    }

    /**
     * Ad views that implement this are told by setCurrentPage whether they are the page now shown.
     */
    public interface CurrentPageAware {
        void setIsCurrentPage(boolean isCurrentPage);
    }

    /**
     * Shared with the FLBridge created in setUpWebView, so writes here reach the script without
     * re-registering anything.
     */
    private final WindowData windowData = new WindowData();

    /**
     * One page's dimensions in density-independent units, as computed in loadFlipmagUrl.
     */
    public static class Size extends SerializableBase {
        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Portrait and landscape sizes, sent together in WindowData.flipboardPageSizes.
     */
    public static class PageSizes extends SerializableBase {
        public final Size portrait;
        public final Size landscape;

        PageSizes(Size portrait, Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }
    }

    public final FlipboardManager flipboardManager = FlipboardManager.getInstance();
    /**
     * Assigned only by setUpWebView, so it stays null for status items or when there is no usable
     * URL; setCurrentPage and incrementPageCount check for that. refreshScrollMetrics is only
     * reached from the web client, which exists only after setUpWebView.
     */
    FlipmagPageBridge bridge;
    private FLWebView webView;
    /**
     * Converts pixels to the dp units sent to the script, and converts script-reported content
     * sizes back to pixels.
     */
    protected float density = 1;
    /**
     * Once a non-legacy size has arrived, later legacy answers for that axis are ignored.
     */
    private boolean heightFromServer;
    private boolean widthFromServer;
    /**
     * Web view size in pixels, captured when the URL is loaded; one flip page covers this much
     * content.
     */
    private float pageHeight = 0;
    private float pageWidth = 0;
    /**
     * Full content size in pixels as reported by the script; 0 until the first answer arrives.
     */
    private float scrollHeight = 0;
    private float scrollWidth = 0;

    private float scaledWidth;
    private float scaledHeight;

    /**
     * Lets articleViewIsVisible be set to true only on the first load that happens while the
     * parent is visible.
     */
    private boolean ftAccountChecked = false;
    /**
     * Holds up to two items and replays them, along with completion, to late subscribers. After
     * pagination-did-finish emits true and completes, later emissions reach no one.
     */
    Subject<Boolean> pageLoadSubject = ReplaySubject.<Boolean>createWithSize(2).toSerialized();

    /**
     * Returns true when the view is not hosted in a PageView, so a standalone view counts as
     * visible.
     */
    public boolean isParentVisible() {
        if (getParent() instanceof PageView) {
            PageView p = (PageView) getParent();
            return p.isVisible();
        } else {
            return true;
        }
    }

    class FlipmagWebViewClient extends FlWebViewClient {

        public FlipmagWebViewClient(Context context) {
            // The item field is already set when setUpWebView builds this client from the
            // constructor, so the superclass receives a non-null item.
            super(context, null, FlipmagDetailView.this.item);
        }

        @Override
        protected boolean processFlipboardBridge(String bridgeUrl, Uri url, WebView webView) throws UnsupportedEncodingException {
            LOG.log("processflipboardBridge %s", bridgeUrl);
            super.processFlipboardBridge(bridgeUrl, url, webView);
            return true;
        }

        @Override
        protected boolean processFlipmagBridge(String bridgeUrl, Uri url, WebView webView) throws UnsupportedEncodingException {
            // The superclass gets the first chance; only commands it does not consume fall through
            // to the local chain. Every path below returns true, so no bridge URL is ever loaded
            // as a page.
            if (super.processFlipmagBridge(bridgeUrl, url, webView)) {
                return true;
            }
            FlWebViewClient.WEB_LOG.log("processFlipmagBridge - %s", bridgeUrl);
            // Hiding the indicator also sets touchEnabled to false. The scroll queries then supply
            // the sizes getPageCount needs, and the subject reports that the load is done.
            if (bridgeUrl.equals("pagination-did-finish")) {
                hideLoadingIndicator();
                refreshScrollMetrics();

                pageLoadSubject.onNext(true);
                pageLoadSubject.onComplete();

            } else if (bridgeUrl.equals("pageready")) {
                System.out.println("Page ready");
                PageReadyTracker.markReady(item);
            } else if (bridgeUrl.startsWith("//log?msg=")) {
                String message = bridgeUrl.substring(10);
            } else if (bridgeUrl.startsWith("//play-video")) {
                // Plays the video named by the url query parameter, with "detail" as the source.
                String videoUrl = url.getQueryParameter("url");
                VideoLauncher.launch(getContext(), item.getSectionID(), null, item.getId(), null, videoUrl, "detail", false, false, null, null);
            } else if (bridgeUrl.startsWith("//showHTML")) {
                FlWebViewClient.WEB_LOG.log("FLBridge showHtml %s", bridgeUrl);
                Intent intent = IntentFactory.createSectionIntent(getContext(), null, item.getSectionID(), true, "detail");
                // Strips the command prefix and passes the remaining target on as is, without
                // URL-decoding it.
                intent.putExtra("flipmag_show_html", bridgeUrl.replace("//showHTML?url=", ""));
                getContext().startActivity(intent);
            } else if (bridgeUrl.startsWith("//showImage")) {
                try {
                    String imageUrl = url.getQueryParameter("url");
                    FlWebViewClient.WEB_LOG.log("FLBridge showImage %s, imageUrl %s", bridgeUrl, imageUrl);
                    // A showImage command without a url parameter does nothing.
                    if (imageUrl != null) {
                        String clientRect = url.getQueryParameter("clientRect");
                        if (clientRect == null) {
                            openImageDetail(imageUrl);
                        } else {
                            try {
                                // clientRect is JSON with left, top, width and height in CSS
                                // pixels, scaled here to screen pixels; the int casts truncate.
                                // For example, left 10 and width 100 at density 2 give a rect
                                // running from 20 to 220.
                                JSONObject clientRectJson = new JSONObject(clientRect);
                                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                                float density = metrics.density;
                                int rectLeft = (int) (clientRectJson.getInt("left") * density);
                                int rectTop = (int) (clientRectJson.getInt("top") * density);
                                int rectWidth = (int) (clientRectJson.getInt("width") * density);
                                int rectHeight = (int) (clientRectJson.getInt("height") * density);
                                Rect rect = new Rect(rectLeft, rectTop, rectLeft + rectWidth, rectTop + rectHeight);
                                int loadingColor = ContextCompat.getColor(context, ColorRes.imageLoading);
                                Intent intent = ImagePopupActivity.createIntent(getContext(), imageUrl, item.getSourceURL(),
                                        rect, loadingColor);
                                getContext().startActivity(intent);
                                ((Activity) context).overridePendingTransition(0, 0);
                            } catch (JSONException e) {
                                // Malformed rect JSON falls back to the plain image detail screen.
                                FlWebViewClient.WEB_LOG.logException(e);
                                openImageDetail(imageUrl);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException anywhere in this branch is logged and the
                    // command is dropped.
                    app.ui.Logger.EXCEPTION_LOG.logException(e);
                }

            } else if (bridgeUrl.startsWith("//update-pagecount?pageCount=")) {
                try {
                    // 29 is the length of "//update-pagecount?pageCount=". The number is parsed
                    // before refreshScrollMetrics runs, so a non-numeric count is logged and the
                    // refresh is skipped.
                    FlWebViewClient.WEB_LOG.log("update pagecount for %d", Integer.parseInt(bridgeUrl.substring(29)));
                    refreshScrollMetrics();
                } catch (NumberFormatException e) {
                    FlWebViewClient.WEB_LOG.logException(e);
                }
            } else if (bridgeUrl.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    // 29 is the length of "//update-pageindex?pageIndex="; the index is only
                    // logged.
                    FlWebViewClient.WEB_LOG.log("update page index for %d", Integer.parseInt(bridgeUrl.substring(29)));
                } catch (NumberFormatException e) {
                    FlWebViewClient.WEB_LOG.logException(e);
                }
            } else if (bridgeUrl.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    // 28 is the length of "//update-snapshot?pageIndex="; the index is only
                    // logged.
                    FlWebViewClient.WEB_LOG.log("update snapshot for %d", Integer.parseInt(bridgeUrl.substring(28)));
                } catch (NumberFormatException e) {
                    FlWebViewClient.WEB_LOG.logException(e);
                }
            } else if (bridgeUrl.startsWith("//update-stats?stats=")) {
                // stats updates are ignored
            } else if (bridgeUrl.startsWith("//set-socialbar-styles?barstyles=")) {
                try {
                    // maps page index to a social bar style such as "show" or "hidden"
                    String socialBarStyles = URLDecoder.decode(bridgeUrl.substring(33), "UTF-8");
                    JSONObject style = new JSONObject(socialBarStyles);
                    Iterator<String> styles = style.keys();
                    while (styles.hasNext()) {
                        String ss = styles.next();
                        FlipmagDetailView.this.socialBarStyles.put(Integer.parseInt(ss), style.get(ss).toString());
                    }
                } catch (Exception e) {
                    app.ui.Logger.EXCEPTION_LOG.logException(e);
                }
            } else if (bridgeUrl.startsWith("//request-jsonp?url=")) {
                try {
                    // 20 is the length of "//request-jsonp?url="; the decoded URL is only logged.
                    String url2 = URLDecoder.decode(bridgeUrl.substring(20), "UTF-8");
                    FlWebViewClient.WEB_LOG.log("request jsonp with %s", url2);
                } catch (IllegalArgumentException e) {
                    app.ui.Logger.EXCEPTION_LOG.logException(e);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.log("onPageFinished %s", url);
            // A finished load triggers a fresh scroll-size query, just as pagination-did-finish
            // does.
            refreshScrollMetrics();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
            // Font requests are served from the app's fonts assets when there is a match. The file
            // name after the last slash is tried first, then the same name with .otf and .ttf
            // swapped. For example, a request for Serif.otf is served Serif.ttf when only that
            // file is bundled. A name with neither extension stays unchanged, fails the second
            // lookup as well, and falls through to the superclass.
            if (requestUrl.contains("/assets/fonts/")) {
                try {
                    int p = requestUrl.lastIndexOf("/");
                    String filename = requestUrl.substring(p + 1);
                    if (isBundledFont(filename)) {
                        return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets()
                         .open("fonts/" + filename));
                    } else {
                        // try again with the other extension
                        if (filename.endsWith(".otf")) {
                            filename = filename.replace(".otf", ".ttf");
                        } else {
                            filename = filename.replace(".ttf", ".otf");
                        }
                        if (isBundledFont(filename)) {
                            return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets()
                                    .open("fonts/" + filename));
                        }
                    }
                } catch (IOException e) {
                    // If listing or opening an asset fails, the request goes to the superclass.
                    app.ui.Logger.EXCEPTION_LOG.logException(e);
                }
            }
            return super.shouldInterceptRequest(view, requestUrl);

        }

        private boolean isBundledFont(String filename) throws IOException {
            // Lists the directory on every lookup and matches the exact name with equals, so case
            // must match.
            String[] fonts = getResources().getAssets().list("fonts");
            return Arrays.asList(fonts).contains(filename);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FlWebViewClient.WEB_LOG.log("load url %s - %s", url, touchEnabled);

            // The add_to_cart usage event is submitted before any routing, even when the
            // superclass then handles the URL.
            if (url != null && url.contains("flipCart=1")) {
                UsageEvent
                        .create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                        .set(UsageEvent.CommonEventData.item_id, item.getId())
                        .submit();
            }

            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            // While touchEnabled is true, navigations are swallowed; afterwards they go to
            // SnackbarHelper.openUrl. Every path returns true, so the WebView itself never
            // navigates.
            if (touchEnabled) {
                return true;
            }

            SnackbarHelper.openUrl(getContext(), url, item.getSectionID());
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LOG.log("Error code: %d - %s", errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            FlWebViewClient.WEB_LOG.log("Error code: %d - %s", errorCode, description);
            // Hides the indicator on error; that also sets touchEnabled to false, so later link
            // taps are opened.
            hideLoadingIndicator();
        }
    }

    protected FeedItem item;
    /**
     * Flip index including ad pages, as last passed to setCurrentPage.
     */
    private int currentPage;
    private int nextViewIndex;
    private String magazineUrl;
    private View socialBar;
    private View tabletFooter;
    private FLBusyView busyView;
    private View tabletBusyView;
    /**
     * Keyed by flip page index; each value is also a child view, added by addAdPage.
     */
    private SparseArray<View> adPages = new SparseArray<View>();
    /**
     * True from construction until hideLoadingIndicator runs; it decides whether
     * shouldOverrideUrlLoading opens links.
     */
    protected boolean touchEnabled;
    /**
     * Maps a content offset (a flip index minus the ad pages before it) to a style string; only
     * "hidden" changes behaviour.
     */
    protected Map<Integer, String> socialBarStyles;

    public FlipmagDetailView(DetailActivity activity, FeedItem item, String magazineUrl) {
        // A null override URL makes the item's source magazine URL the one that is loaded.
        this(activity, item, null, magazineUrl);

    }

    private FlipmagDetailView(DetailActivity activity, FeedItem item, String overrideUrl, String magazineUrl) {
        // item must be assigned before setUpWebView, because the web client reads it. tabletFooter
        // is only looked up in the tablet layout and stays null on phones.
        super(activity);
        this.item = item;
        this.magazineUrl = magazineUrl;
        socialBarStyles = new ArrayMap<>();

        if (FlipboardManager.getInstance().isTablet()) {
            inflate(activity, LayoutRes.flipmagDetailTablet, this);
            socialBar = findViewById(IdRes.socialBarTablet);
            tabletFooter = findViewById(IdRes.tabletFooter);
        } else {
            inflate(activity, LayoutRes.flipmagDetail, this);
            socialBar = findViewById(IdRes.socialBar);
        }

        DetailActivity.bindFeedItem(this, item, activity);

        busyView = (FLBusyView) findViewById(IdRes.busyView);
        tabletBusyView = findViewById(IdRes.tabletBusyView);
        // The spinner appears only when the hosting page is visible.
        if (isParentVisible()) {
            showLoadingIndicator();
        }

        touchEnabled = true;
        String flipmagUrl;
        String type;
        if (overrideUrl != null) {
            // An override URL has %26 turned into &, for example "a?x=1%26y=2" becomes
            // "a?x=1&y=2". Its type is empty, so it never counts as a status item.
            flipmagUrl = overrideUrl.replaceAll("%26", "&");
            type = "";
        } else {
            type = item.getType();
            flipmagUrl = item.getSourceMagazineURL();
        }
        String normalizedUrl = UrlUtils.normalizeUrl(flipmagUrl);
        density = getResources().getDisplayMetrics().density;
        // Status items and unusable URLs get no web view: webView, bridge and pendingUrl stay
        // null, and nothing is ever loaded.
        if (!"status".equals(type) && normalizedUrl != null) {
            setUpWebView();
            // Loading waits for the first onLayout, because loadFlipmagUrl reads the web view's
            // dimensions.
            pendingUrl = normalizedUrl;
        }
    }

    /**
     * Set in the constructor, then consumed and cleared by the first onLayout.
     */
    private String pendingUrl;

    /**
     * A content service's HTML takes precedence over the item's own end-of-article HTML. Empty
     * values are skipped, and null comes back when neither exists.
     */
    private String getEndOfArticleHtml() {
        if (item != null) {

            if (!MathUtils.isEmpty(item.getContentService())) {
                return FlipboardManager.getInstance().getAccountManager().getServiceHtml(item.getContentService());
            }
            if (!MathUtils.isEmpty(item.getEndOfArticleHTML())) {
                return item.getEndOfArticleHTML();
            }
        }
        return null;
    }

    /**
     * Counts number of ad pages that appear before a given page
     *
     * @param page the page
     * @return number of ad pages
     */
    private int countAdPagesBefore(int page) {
        // A linear scan over the keys with a strict comparison. With ads at 2 and 5, page 6 gives
        // 2 and page 5 gives 1.
        int lastIndex = adPages.size();
        int adPagesBefore = 0;
        for (int i = 0; i < lastIndex; i++) {
            if (adPages.keyAt(i) < page) {
                adPagesBefore++;
            }
        }
        return adPagesBefore;
    }

    private void loadFlipmagUrl(String url) {
        webView.loadUrl(url);

        // For example, 1080 px at density 2.625 gives ceil(411.43) = 412.
        scaledWidth = (float) Math.ceil(webView.getWidth() / density);
        scaledHeight = (float) Math.ceil(webView.getHeight() / density);
        // Raw pixel sizes, used by drawPage, setCurrentPage and getPageCount as the size of one
        // page.
        pageHeight = webView.getHeight();
        pageWidth = webView.getWidth();
        LOG.log("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f", density, webView.getWidth(), webView.getHeight(), scaledWidth, scaledHeight, pageHeight);

        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int socialBarHeight = socialBar.getHeight();
        LOG.log("socialBarHeight %s", socialBarHeight);

        final Activity context = (Activity) getContext();
        int width = DisplayUtils.getScreenWidth(context);
        int height = DisplayUtils.getScreenHeight(context);
        int statBarHeight = DisplayUtils.getStatusBarHeight(getContext());
        float navBarHeightP = DisplayUtils.getNavBarHeight(context, Configuration.ORIENTATION_PORTRAIT);
        float navBarHeightL = DisplayUtils.getNavBarHeight(context, Configuration.ORIENTATION_LANDSCAPE);

        LOG.log("display: width: %s , length: %s", width, height);
        LOG.log("status bar height: %s", statBarHeight);
        LOG.log("nav bar height: port: %s , land: %s", navBarHeightP, navBarHeightL);

        float widthP, heightP, widthL, heightL;
        // the current orientation uses the web view size, the other one is derived from the display
        if (isPortrait) {
            widthP = webView.getWidth();
            heightP = webView.getHeight();
            widthL = height;
            heightL = width - statBarHeight - navBarHeightL;
        } else {
            widthP = height;
            heightP = width - statBarHeight - navBarHeightP;
            widthL = webView.getWidth();
            heightL = webView.getHeight();
        }

        LOG.log("page sizes: port: %s x %s , land: %s x %s", widthP, heightP, widthL, heightL);

        // Converted to dp before being sent to the script.
        widthP /= density;
        heightP /= density;
        widthL /= density;
        heightL /= density;

        Size sizeP = new Size(widthP, heightP);
        Size sizeL = new Size(widthL, heightL);
        PageSizes pageSizes = new PageSizes(sizeP, sizeL);

        LOG.log("page sizes (modified): %s", pageSizes);

        windowData.flipboardPageSizes = pageSizes;
        // The script receives 0 for portrait and 90 for landscape.
        windowData.flipboardOrientation = isPortrait ? 0 : 90;
        windowData.flipboardMagazine = true;

        windowData.flipboardCloseAction = true;
        windowData.flipboardSignalTapToClose = true;
        windowData.flipboardNeedsPageReady = true;
        windowData.flipboardBridgeEnabled = true;
        windowData.flipboardShowImageEnabled = true;
        windowData.flipboardNativeFlip = true;
        windowData.flipboardUsageEnabled = true;
        windowData.flipboardUseClickEventsInsteadOfTaps = true;
        windowData.flipboardAndroidAllowMultipleImageParams = true;
        windowData.flipboardNativeAdManagerEnabled = true;
        // For example, a 168 px bar at density 2.625 gives 64.
        windowData.flipboardSocialBarHeight = socialBarHeight / density;

        MeteringHelper.MeteringFooter meteringFooter = MeteringHelper.getFooter(getContext(), item);
        if (meteringFooter != null) {
            windowData.flipboardMagazineData = meteringFooter;
        }
        // Only for articles whose partner ID is "ft". An empty eid becomes null, and with no such
        // account the field is left as it was.
        if (item.getArticle() != null && item.getArticle().partnerID != null && item.getArticle().partnerID.equals("ft")) {
            Account account = FlipboardManager.getInstance().getAccountManager().getAccount("ft");
            if (account != null) {
                String eid = account.getEid();
                if (eid != null && eid.length() > 0) {
                    windowData.flipboardFtEid = eid;
                } else {
                    windowData.flipboardFtEid = null;
                }
            }
        }

        // Since pendingUrl is cleared after one load, this in practice records whether the parent
        // was visible when loading began.
        if (isParentVisible() && !ftAccountChecked) {
            ftAccountChecked = true;
            windowData.articleViewIsVisible = true;
        } else {
            windowData.articleViewIsVisible = false;
        }

        String subscriptionStatus = getSubscriptionStatus();
        // An empty status is sent as null.
        windowData.flipboardServiceSubscriptionStatus = subscriptionStatus != null && subscriptionStatus.length() > 0 ? subscriptionStatus : null;
        String html = getEndOfArticleHtml();
        if (html != null && html.length() > 0) {
            windowData.flipboardEndOfArticleHTML = html;
        }
    }

    private String getSubscriptionStatus() {
        if (item != null) {
            // Only a null content service is ruled out here, whereas getEndOfArticleHtml also
            // skips empty ones.
            if (item.getContentService() != null) {
                return FlipboardManager.getInstance().getAccountManager().getSubscriptionStatus(item.getContentService());
            }
        }
        return null;
    }

    private void setUpWebView() {
        webView = (FLWebView) findViewById(IdRes.webView);
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return touchEnabled;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHapticFeedbackEnabled(false);
        // Consuming long clicks means the web view never starts its own long-press handling.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends "/release(sdk)/manufacturer/model" to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + "/" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")/" + Build.MANUFACTURER + "/" + Build.MODEL);

        FLBridge bridge = new FLBridge(windowData);

        // Registered before the URL is loaded in onLayout, so the page can reach the bridge from
        // the start.
        webView.addJavascriptInterface(bridge, "FLBridgeAndroid");

        webView.setWebViewClient(new FlipmagWebViewClient(getContext()));
        // The referrer item is set only when the feed item converts to a clickable item.
        ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(item, false);
        if (validItem instanceof ValidClickableItem) {
            webView.referrerItem = (ValidClickableItem) validItem;
        }

        // Consumes only ACTION_MOVE, so drags never reach the web view and it does not scroll
        // itself, while taps still get through.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        // Wraps this web view; refreshScrollMetrics, setCurrentPage and incrementPageCount reach
        // the page through it.
        this.bridge = new FlipmagBridge(webView);


    }

    /**
     * Uses the tablet or phone busy view. It does nothing when that view is missing or already
     * visible, and fades in only when the parent is visible.
     */
    private void showLoadingIndicator() {
        SnackbarHelper.trace("FlipmagDetailViewTablet:showLoadingIndicator");
        View loadingIndicatorView;
        if (FlipboardManager.getInstance().isTablet()) {
            loadingIndicatorView = tabletBusyView;
        } else {
            loadingIndicatorView = busyView;
        }

        if (loadingIndicatorView != null && loadingIndicatorView.getVisibility() != View.VISIBLE) {
            if (isParentVisible()) {
                loadingIndicatorView.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            loadingIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void drawPage(Canvas canvas, int page) {
        View adView = adPages.get(page);
        if (adView != null) {
            adView.draw(canvas);
        } else {
            // Save the current context
            canvas.save();
            int adPagesBefore = countAdPagesBefore(page);
            int offset = page - adPagesBefore;

            if (FlipboardManager.getInstance().isTablet()) {
                // Tablet pages are horizontal slices: offset 3 with a 1200 px page width shifts
                // the canvas by -3600.
                canvas.translate((-pageWidth * (offset)), 0);
            } else {
                // On phones the social bar sits on top, the drawing is clipped to one page height
                // below it, and the content moves up by offset whole pages, for example -3000 for
                // offset 2 with 1500 px pages.
                socialBar.draw(canvas);
                canvas.clipRect(0, socialBar.getHeight(), canvas.getWidth(), socialBar.getHeight() + pageHeight);
                canvas.translate(0, -pageHeight * (offset));
            }

            if (webView != null) {
                webView.draw(canvas);
            }
            // Restore the canvas to the saved context
            canvas.restore();

            // Restoring first draws the tablet bar unshifted at the canvas bottom, unless the
            // style for this offset is "hidden". Labels show only on the first content page.
            if (FlipboardManager.getInstance().isTablet()
                    && (!socialBarStyles.containsKey(offset) || !socialBarStyles.get(offset).equals("hidden"))) {
                if (socialBar != null) {
                    boolean hideSocialLabels = offset > 0;
                    // save the current context
                    canvas.save();

                    canvas.translate(0, canvas.getHeight() - socialBar.getHeight());

                    SocialBarTablet tablet = (SocialBarTablet) socialBar;
                    tablet.drawBar(canvas, hideSocialLabels);
                    canvas.restore();
                }
                if (tabletFooter != null) {
                    tabletFooter.draw(canvas);
                }
            }
        }
    }

    public void updateScrollHeight(int contentHeight, boolean legacy) {
        // A non-legacy answer locks out later legacy ones, but a legacy value can still be
        // replaced by a non-legacy one. Non-positive sizes are ignored. For example, 5000 at
        // density 2.625 becomes 13125 px.
        if (legacy && heightFromServer)
            return;

        if (contentHeight > 0) {
            scrollHeight = (int) Math.ceil(contentHeight * density);
            if (!legacy) {
                heightFromServer = true;
            }
        }
    }

    public void updateScrollWidth(int contentWidth, boolean legacy) {
        // Follows the same rules as updateScrollHeight, for the width.
        if (legacy && widthFromServer)
            return;

        if (contentWidth > 0) {
            scrollWidth = (int) Math.ceil(contentWidth * density);
            if (!legacy) {
                widthFromServer = true;
            }
        }
    }

    void openImageDetail(String imageUrl) {
        // The context must be a BaseActivity. The image opens in a section screen using the detail
        // enter and exit animations.
        BaseActivity e = (BaseActivity) getContext();
        final Intent intent = IntentFactory.createSectionIntent(e, null, item.getSectionID(), false, "detail");
        intent.putExtra("detail_image_url", imageUrl);
        getContext().startActivity(intent);
        e.overridePendingTransition(AnimRes.detailEnter, AnimRes.detailExit);
    }

    void refreshScrollMetrics() {
        // Asks four separate questions, each answered in its own onResult. The legacy flags in
        // updateScrollWidth and updateScrollHeight give the non-legacy answer priority whatever
        // order the answers arrive in.
        bridge.getScrollWidth(new com.flipboard.goldengate.a_2<Integer>() {
            @Override
            public void onResult(Integer contentWidth) {
                LOG.log("FLBridge contentWidth: %s", contentWidth);
                updateScrollWidth(contentWidth, false);
            }
        });
        bridge.getScrollWidthLegacy(new com.flipboard.goldengate.a_2<Integer>() {
            @Override
            public void onResult(Integer contentWidth) {
                LOG.log("FLBridge contentWidth: %s (legacy)", contentWidth);
                updateScrollWidth(contentWidth, true);
            }
        });
        bridge.getScrollHeight(new com.flipboard.goldengate.a_2<Integer>() {
            @Override
            public void onResult(Integer contentHeight) {
                LOG.log("FLBridge contentHeight: %s", contentHeight);
                updateScrollHeight(contentHeight, false);
            }
        });
        bridge.getScrollHeightLegacy(new com.flipboard.goldengate.a_2<Integer>() {
            @Override
            public void onResult(Integer contentHeight) {
                LOG.log("FLBridge contentHeight: %s (legacy)", contentHeight);
                updateScrollHeight(contentHeight, true);
            }
        });

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // Pauses the web view when the view leaves the window.
            webView.onPause();
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int count = this.getChildCount();
        // Every child is stretched to fill this view.
        for (int i = count; --i >= 0; ) {
            this.getChildAt(i).layout(0, 0, r - l, b - t);
        }

        // Only the first layout loads the URL; clearing pendingUrl keeps later layouts from
        // reloading it.
        if (pendingUrl != null) {
            loadFlipmagUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    @Override
    public void setCurrentPage(int page) {
        // Each CurrentPageAware ad is told whether it is the current one.
        this.currentPage = page;

        View adView = adPages.get(page);
        int lastIndex = adPages.size();
        for (int i = 0; i < lastIndex; i++) {
            View view = adPages.valueAt(i);
            boolean isCurrentPage = view == adView;
            if (view instanceof CurrentPageAware) {
                ((CurrentPageAware) view).setIsCurrentPage(isCurrentPage);
            }
        }

        int adPagesBefore = countAdPagesBefore(page);
        int offset = page - adPagesBefore;

        if (adView != null) {
            // Ad pages select child 1 + adPagesBefore, because the content sits at child 0; with
            // ads at 2 and 5, page 5 selects child 2.
            setDisplayedChild(1 + adPagesBefore);
        } else {
            setDisplayedChild(0);

            if (bridge != null) {
                // The script is told the content offset, not the flip index.
                bridge.didFlipToPageAtIndex(offset);
            }

            if (FlipboardManager.getInstance().isTablet() && webView != null) {
                webView.scrollTo((int) (pageWidth * (offset)), 0);
            }
            if (FlipboardManager.getInstance().isTablet()) {
                SocialBarTablet dynamicSocialBar = (SocialBarTablet) socialBar;
                // A "hidden" style hides both the bar and the footer; this branch runs only on
                // tablets, where the footer exists.
                if (socialBarStyles.containsKey(offset) && socialBarStyles.get(offset).equals("hidden")) {
                    dynamicSocialBar.setVisibility(View.GONE);
                    tabletFooter.setVisibility(View.GONE);
                } else {
                    dynamicSocialBar.setVisibility(View.VISIBLE);
                    tabletFooter.setVisibility(View.VISIBLE);
                    if (offset == 0) {
                        dynamicSocialBar.setLabelsHidden(false);
                    } else {
                        dynamicSocialBar.setLabelsHidden(true);
                    }
                }
            }
        }
    }


    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void setNextViewIndex(int nextViewIndex) {
        this.nextViewIndex = nextViewIndex;
    }

    public int getNextViewIndex() {
        return nextViewIndex;
    }

    @Override
    public int getPageCount() {
        float scrollSize = FlipboardManager.getInstance().isTablet() ? scrollWidth : scrollHeight;
        float pageSize = FlipboardManager.getInstance().isTablet() ? pageWidth : pageHeight;

        return Math.round(scrollSize / pageSize) + adPages.size();
    }

    /**
     * flipmag bridge for page view
     */
    public interface FlipmagPageBridge {

        void getScrollWidth(com.flipboard.goldengate.a_2<Integer> resultCallback);

        void getScrollWidthLegacy(com.flipboard.goldengate.a_2<Integer> resultCallback);

        void getScrollHeight(com.flipboard.goldengate.a_2<Integer> resultCallback);

        void getScrollHeightLegacy(com.flipboard.goldengate.a_2<Integer> resultCallback);

        void incrementPageCount();

        void didFlipToPageAtIndex(int page);
    }


    public Observable<Boolean> getPageLoadObservable() {
        // hide() exposes the subject as a plain Observable, so callers cannot push values into it.
        return pageLoadSubject.hide();
    }

    public void addAdPage(int pageNumber, View ad) {
        // An ad already stored for the same page is removed from the children and the map before
        // the new one is added.
        SnackbarHelper.trace("FlipmagDetailView:addAdPage");
        View existing = adPages.get(pageNumber);
        if (existing != null) {
            removeView(adPages.get(pageNumber));
            adPages.remove(pageNumber);
        }
        addView(ad);
        adPages.put(pageNumber, ad);
    }

    void hideLoadingIndicator() {
        // Visibility changes run on the main thread. After the fade-out, if one plays, the view
        // becomes GONE once the animation's duration has passed. touchEnabled becomes false
        // immediately, even when no indicator is shown.
        final View loadingIndicatorView;
        if (FlipboardManager.getInstance().isTablet()) {
            loadingIndicatorView = tabletBusyView;
        } else {
            loadingIndicatorView = busyView;
        }
        if (loadingIndicatorView != null && loadingIndicatorView.getVisibility() == View.VISIBLE) {
            flipboardManager.postOnMainThread(new Runnable() {
                @Override
                public void run() {
                    int delay = 0;
                    if (isParentVisible()) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        loadingIndicatorView.startAnimation(animation);
                        delay = (int) animation.getDuration();
                    }
                    flipboardManager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicatorView.setVisibility(View.GONE);
                        }
                    }, delay);
                }
            });
        }
        touchEnabled = false;
    }

    public void incrementPageCount() {
        // Does nothing when no web view was set up.
        if (bridge != null) {
            bridge.incrementPageCount();
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
