package com.rallelio.sdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;

import com.rallelio.sdk.internal.browser.CachedBrowserState;
import com.rallelio.sdk.internal.core.ApplicationHooks;
import com.rallelio.sdk.internal.events.EventTracker;
import com.rallelio.sdk.internal.functional.Pair;
import com.rallelio.sdk.internal.models.BrowserTabsWhitelist;
import com.rallelio.sdk.internal.purchasepath.CheckoutManager;
import com.rallelio.sdk.internal.util.ButtonLog;
import com.rallelio.sdk.internal.views.BrowserTabsBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a bar of cached browser tabs on whitelisted screens each time the app is foregrounded. It
 * adds at most one bar per activity and refreshes that bar on later events.
 */
public class BrowserTabsManager implements ApplicationHooks.OnApplicationEvent {

    private static final String TAG = BrowserTabsManager.class.getSimpleName();

    private final ApplicationHooks applicationHooks;
    private final ButtonRepository repository;
    private final EventTracker eventTracker;

    private BrowserTabsWhitelist whitelist;

    // maps screen name to the id of the corresponding BrowserTabsBar instance
    private Map<String, Integer> screenToTabsMap = new HashMap<>();

    public BrowserTabsManager(ApplicationHooks applicationHooks, ButtonRepository repository, EventTracker eventTracker) {
        this.applicationHooks = applicationHooks;
        this.repository = repository;
        this.eventTracker = eventTracker;
    }

    void disableTabs() {
        ButtonLog.verbose(TAG, "Disabling Browser Tabs");
        applicationHooks.getObservable().unsubscribe(this);
    }

    void enableTabs() {
        ButtonLog.verbose(TAG, "Enabling Browser Tabs");
        // Foreground events reach onForegrounded only while subscribed.
        applicationHooks.getObservable().subscribeWeak(this);
    }

    void setTabLimit(int limit) {
        ButtonLog.verboseFormat(TAG, "Setting Browser Tab limit to %d tabs", limit);
        repository.setBrowserStateLimit(limit);
        // re-run foreground event to update current open tabs bar
        onForegrounded(false);
    }

    void setWhitelist(BrowserTabsWhitelist whitelist) {
        ButtonLog.verboseFormat(TAG, "Setting Browser Tab whitelist: %s", whitelist.toString());
        this.whitelist = whitelist;
    }

    @Override
    public void onForegrounded(boolean firstRun) {
        // make sure we can access the activity foregrounded
        final Activity activity = applicationHooks.getLastForegroundedActivity();
        if (activity == null) {
            ButtonLog.warn(TAG, "Cannot show tabs! Unable to access foreground Activity");
            return;
        }

        // make sure we have a whitelist
        if (whitelist == null) {
            ButtonLog.warn(TAG, "No screen whitelist provided! Will not show tabs");
            return;
        }

        // make sure current screen is in whitelist
        final String activityName = activity.getClass().getSimpleName();
        if (!whitelist.isScreenInWhitelist(activityName)) {
            ButtonLog.verboseFormat(TAG, "Will not show tabs! Activity [%s] is not in whitelist", activityName);
            return;
        }

        // maybe there's an existing tabs instance
        final Integer existingViewID = screenToTabsMap.get(activityName);
        // A screen with no stored id is looked up with 0, which View.generateViewId never returns,
        // so it finds no generated bar and a new one is built for this activity.
        BrowserTabsBar tabsBar = (BrowserTabsBar) activity.findViewById(existingViewID == null ? 0 : existingViewID);

        // no current tabs instance, must be a new activity
        if (tabsBar == null) {
            final BrowserTabsBar finalTabsBar = new BrowserTabsBar(activity.getApplicationContext(), repository);

            // updates tabs bar with most recent opened browser tabs
            finalTabsBar.setTabs(repository.getCachedBrowserStates());

            // register for click listeners
            finalTabsBar.setListener(new BrowserTabsBar.OnTabClickedListener() {
                @Override
                public void onTabClicked(View v, CachedBrowserState browserState) {
                    // launch cached web view
                    Intent webView = WebViewActivity.createIntent(
                        activity.getApplicationContext(),
                        browserState.getApp(),
                        browserState.getMetaInfo(),
                        browserState.getLink(),
                        true // isTab
                    );
                    // The new web view scales up from the tapped tab's full bounds.
                    final Bundle options = ActivityOptionsCompat.makeScaleUpAnimation(
                        v, 0, 0, v.getWidth(), v.getHeight()
                    ).toBundle();
                    activity.startActivity(webView, options);

                    // Track event when user taps on Tabs in WebView
                    eventTracker.trackEventWithPromotionSourceToken(
                            "btn:webview-resume",
                            browserState.getMetaInfo().getSourceToken(),
                            new Pair<String, Object>("url", browserState.getLastOpenedUrl()),
                            new Pair<String, Object>("checkout_extension", CheckoutManager.getInstance().hasExtension()),
                            new Pair<String, Object>("is_unsupported_partner_url", browserState.getMetaInfo().isUnsupportedUrl())
                    );
                }

                @Override
                public void onTabClosed(CachedBrowserState browserState) {
                    // remove cached browser states
                    repository.removeBrowserState(browserState);

                    // update browser tabs bar
                    List<CachedBrowserState> cachedBrowserStates = repository.getCachedBrowserStates();
                    // Re-reads the repository after removal so the bar and the reported tab count
                    // both reflect the remaining states.
                    finalTabsBar.setTabs(cachedBrowserStates);

                    // Track event when user closes a cached browser state
                    eventTracker.trackEventWithPromotionSourceToken(
                            "btn:tab-dismiss",
                            browserState.getMetaInfo().getSourceToken(),
                            new Pair<String, Object>("url", browserState.getLastOpenedUrl()),
                            new Pair<String, Object>("browser_tabs_count", cachedBrowserStates.size()),
                            new Pair<String, Object>("browser_tabs_limit", repository.getBrowserStateLimit())
                    );
                }
            });

            // A margin of 0 leaves the bar's own default margin in place.
            final int bottomMargin = whitelist.getBottomMarginForScreen(activityName);
            if (bottomMargin != 0) {
                finalTabsBar.setBottomMargin(bottomMargin);
            }

            // add to view heirarchy
            final ViewGroup rootView = activity.findViewById(android.R.id.content);
            // The bar is attached to the activity's content root, on top of the screen's own
            // layout.
            rootView.addView(finalTabsBar);

            tabsBar = finalTabsBar;

            // generate a view id and "tag" the current activity with it
            tabsBar.setId(View.generateViewId());
            // Keyed by simple class name, so a later instance of the same activity class replaces
            // this entry; the id is only searched within the current activity.
            screenToTabsMap.put(activityName, tabsBar.getId());
        } else {
            // refresh the existing tabs bar with most recent opened browser tabs
            tabsBar.setTabs(repository.getCachedBrowserStates());
        }
    }

    @Override
    public void onIntent(Intent intent) {
        // do nothing when new intent is received
    }

}
