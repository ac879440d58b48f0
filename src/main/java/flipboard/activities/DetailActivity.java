package flipboard.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.resources.IdRes;
import app.viewhistory.ViewHistoryHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.io.SectionRequests;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.UrlUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * The detail of an item of a section (extras sid and extra_current_item), or of a web page (extra_item_url): its page
 * in a web view under the item's toolbar (a partner's magazine page, an item with a sourceMagazineURL, in
 * FlipmagDetailView). When the section's feed is not loaded yet, it is read from the server first.
 */
public class DetailActivity extends FeedItemActivity {
    public boolean readerOnly;
    public boolean hasReaderTitle;
    public String readerTitle;
    public Section detailSection;
    private String navFrom;
    private WebDetailView webDetailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        navFrom = getIntent().getStringExtra("extra_nav_from");
        if (navFrom == null) {
            navFrom = "detail";
        }
        detailSection = section;
        String url = getIntent().getStringExtra("extra_item_url");
        if (feedItem != null) {
            showItem(feedItem);
        } else if (section != null && currentItemId != null) {
            SectionRequests.INSTANCE.fetchFeed(section, false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(getLifecycleProvider().<java.util.List<FeedItem>>bindToLifecycle())
                    .subscribe(items -> onFeedLoaded(url), error -> onFeedLoaded(url));
        } else if (url != null) {
            showUrl(url);
        } else {
            finish();
        }
    }

    private void onFeedLoaded(@Nullable String url) {
        feedItem = UrlUtils.resolveItem(section.findItemForId(currentItemId));
        if (feedItem != null) {
            showItem(feedItem);
        } else if (url != null) {
            showUrl(url);
        } else {
            finish();
        }
    }

    private void showItem(FeedItem item) {
        ViewHistoryHelper.createAndInsertViewHistoryItem(item);
        if (item.isFlipmagItem()) {
            // a partner's magazine page: its own view, which runs the page's flipmag: commands
            setContentView(new FlipmagDetailView(this, item, item.getSourceMagazineURL()));
            return;
        }
        webDetailView = new WebDetailView(this, item, null);
        setContentView(webDetailView);
    }

    private void showUrl(String url) {
        webDetailView = new WebDetailView(this, null);
        setContentView(webDetailView);
        webDetailView.loadUrlWithWideViewport(url, true);
    }

    /** Shows [item] in the toolbar of the detail [view]: its title and the item's actions. */
    public static void bindFeedItem(View view, FeedItem item, DetailActivity activity) {
        FLToolbar toolbar = view.findViewById(IdRes.toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setTitle(item.getTitle());
        if (activity.section != null) {
            toolbar.bindSectionMenu(activity.section, item, true, true, item, activity.navFrom,
                    !activity.getIntent().getBooleanExtra("opened_from_briefing", false) && !activity.getOpenedFromSeneca());
        }
    }

    @Override
    public void onBackPressed() {
        if (webDetailView != null && webDetailView.goBack()) {
            return;
        }
        super.onBackPressed();
    }
}
