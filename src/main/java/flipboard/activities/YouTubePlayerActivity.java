/*
 * Plays one YouTube video for a feed item. onCreate reads the video id from the intent, strips any
 * query string and adds the player fragment into the rl container. m receives a player, configures
 * it and passes it videoId unless state was restored, while a reports failures through a recovery
 * dialog or a toast. j and a player callback keep the toolbar and system UI in step with
 * fullscreen. dispatchTouchEvent closes the screen on a two-finger gesture, and finish, onDestroy
 * and onPause record time spent, log usage and pause or release the player.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import util.DisplayUtils;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.PageViewTracker;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.model.FeedItem;
import flipboard.service.AppManager;
import flipboard.toolbox.usage.UsageEvent;

import g7.b_2;

import res.R;

import app.usage.UsageTracker2;

import app.ui.Logger;
import util.YouTubeHelper;

import app.viewhistory.ViewHistoryHelper;

public class YouTubePlayerActivity extends FeedItemActivity implements g7.c_2.b_2, g7.c_2.a_2 {
    /**
     * Same static Logger reference YouTubeHelper uses.
     */
    private static Logger logger = YouTubeHelper.logger;
    private FLToolbar toolbar;
    // YouTube player fragment
    private g7.d_2 playerFragment;
    /**
     * Set in m and released and cleared in onDestroy; null before that and after destruction,
     * which onPause and onDestroy check for.
     */
    private g7.c_2 player;
    /**
     * Intent-supplied id with any query string removed; null when the extras lack
     * "youtube_video_id".
     */
    private String videoId;
    /**
     * Kept so a second recoverable error does not open another dialog while one is showing, and so
     * onActivityResult can dismiss it.
     */
    private Dialog errorDialog;
    private String navFrom;
    private UsageEvent.Filter filter;
    /**
     * Read from the "log_usage" extra; gates both the opened event in onCreate and the closed
     * event in onDestroy.
     */
    private boolean logUsage;

    /**
     * Last mode passed to j; the player callback's d reads it to reapply matching system UI.
     */
    boolean fullscreen = false;

    /**
     * Finger spacing when the second pointer went down; 0 means no pinch is being tracked.
     */
    private double pinchStartDistance;
    /**
     * Latest spacing between pointers 0 and 1, updated on every event with two or more pointers.
     */
    private double pinchDistance;

    /**
     * Reassigns toolbar from getToolbar(), replacing the view found in onCreate, and stops if
     * there is none. The section menu is bound only when a feed item was resolved, using its
     * primary item, with the last flag off when the screen was opened from a briefing or
     * getOpenedFromSeneca is true.
     */
    private void setupToolbar() {
        toolbar = (FLToolbar) getToolbar();
        if (toolbar == null) {
            return;
        }
        toolbar.configure(true, !getLaunchedByFlipboard(), null);
        Menu menu = toolbar.getMenu();
        if (feedItem != null) {
            FeedItem item = feedItem.getPrimaryItem();
            boolean openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.bindSectionMenu(section, item, true, true, feedItem, "detail", !openedFromBriefing && !getOpenedFromSeneca());
            super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * Both toolbar helpers check for null because setupToolbar can leave toolbar null.
     */
    private void hideToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    private void showToolbar() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    /**
     * A user-recoverable error shows the result's own dialog with request code 1, which
     * onActivityResult later matches, unless such a dialog is already showing. Any other error
     * shows a long toast with the result's text formatted into youtube_player_init_error.
     */
    @Override
    public void a(g7.c_2.d_2 provider, b_2 result) {
        if (result.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = result.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(getString(R.string.youtube_player_init_error), result.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the container that onCreate adds the player fragment to.
     */
    @Override
    public View getRootView() {
        return getContentView2().findViewById(R.id.rl);
    }

    /**
     * With pinch zoom enabled, a gesture that ends with the fingers at most 10% further apart than
     * at the start closes the activity. For example, a start of 200 px and an end of 210 px is
     * under the 220 px limit and calls finish, while 260 px resets the baseline and keeps the
     * screen open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (AppManager.getInstance().isPinchZoomEnabled()) {
            final int action = ev.getAction();
            // Straight-line distance between the first two pointers, e.g. offsets of 120 and 160
            // give 200.
            if (ev.getPointerCount() >= 2) {
                float x = Math.abs(ev.getX(0) - ev.getX(1));
                float y = Math.abs(ev.getY(0) - ev.getY(1));
                pinchDistance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            // Capture the spacing when a second finger lands, as the baseline for the check on
            // lift.
            if ((ev.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN) || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                pinchStartDistance = pinchDistance;
            }
            if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                if (pinchStartDistance > 0 && pinchDistance <= pinchStartDistance * 1.1) {
                    finish();
                    return true;
                }
                // Reset so a later lift cannot reuse this gesture's baseline.
                pinchStartDistance = 0;
            }
            // While pinch handling is on, multi-pointer events are not passed on to the views.
            if (ev.getPointerCount() > 1) {
                return false;
            }
            // The default dispatch can throw IllegalArgumentException here, so it is wrapped in a try-catch block.
            try {
                return super.dispatchTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                Logger.instance.error(e);
                return false;
            }
        }
        // Without pinch zoom, events take the normal dispatch with no exception guard.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Adds the time since the last resume to the stored activeTime; e.g. 5000 ms stored plus a
     * resume 3000 ms ago gives 8000 ms, and a resumedAt of 0 adds nothing. Reports the total for
     * the section's remote id when a section is known, then returns result code 3 with an empty
     * intent.
     */
    @Override
    public void finish() {
        Intent result = new Intent();
        long timeSpentMS = super.activeTime;
        if (resumedAt > 0) {
            timeSpentMS += System.currentTimeMillis() - resumedAt;
        }

        if (section != null) {
            PageViewTracker.track(new SectionTimeSpent(section.getRemoteId(), timeSpentMS));
        }
        setResult(3, result);
        super.finish();
    }

    /**
     * Entering fullscreen hides the toolbar before switching the display; leaving restores the
     * display before showing the toolbar. The stored flag lets the player callback reapply the
     * same mode later.
     */
    @Override
    public void j(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (fullscreen) {
            hideToolbar();
            DisplayUtils.enterFullscreen(this);
        } else {
            DisplayUtils.exitFullscreen(this);
            showToolbar();
        }
    }

    /**
     * No enter animation; the closing activity plays back_exit.
     */
    @Override
    protected void onAfterBack() {
        overridePendingTransition(0, R.anim.back_exit);
    }

    /**
     * Keeps the player for onPause and onDestroy, calls b with 8 and then 4, and passes this
     * activity to d. videoId goes to c only when wasRestored is false, so a restored player is not
     * given the id again.
     */
    @Override
    public void m(g7.c_2.d_2 provider, g7.c_2 player, boolean wasRestored) {
        this.player = player;
        player.b(8);
        player.b(4);
        player.d(this);

        // Only d has a body: it reapplies the system UI for the current fullscreen flag; the other
        // callback methods ignore their events.
        player.a(new g7.c_2.c_3() {
            @Override
            public void a(boolean b) {
            }

            @Override
            public void d() {
                // re-apply the system UI state that matches the current fullscreen mode
                if (fullscreen) {
                    DisplayUtils.enterFullscreen(YouTubePlayerActivity.this);
                } else {
                    DisplayUtils.exitFullscreen(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void e(int i) {
            }

            @Override
            public void b() {
            }

            @Override
            public void c() {
            }
        });
        if (!wasRestored) {
            player.c(videoId);
        }
    }

    /**
     * Request code 1 is the code a passes to getErrorDialog, so this branch handles results for
     * that dialog whatever the result code. It dismisses and forgets the dialog, then calls z0 on
     * the player fragment with the key string and this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int errorCode, Intent intent) {
        super.onActivityResult(requestCode, errorCode, intent);
        if (requestCode == 1) {
            Logger.instance.info("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.z0("YOUR_YOUTUBE_DEVELOPER_KEY", this);
            }

        }
    }

    // Intentionally does not save any instance state
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate resolves section and feedItem from the intent, so the checks below can
        // rely on them.
        super.onCreate(savedInstanceState);
        logger.info("creating YouTubePlayerActivity");

        // With no item and no extras there is nothing to play, so the activity closes at once.
        if (feedItem == null && getIntent().getExtras() == null) {
            finish();
            return;
        }

        this.setBottomSheetEnabled(true);
        setContentView(R.layout.item_youtube_player);
        toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setupToolbar();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("youtube_video_id")) {
                videoId = extras.getString("youtube_video_id");
            }
        }
        // remove query params if any
        if (videoId != null) {
            // For example "abc123?t=30" becomes "abc123"; an id that starts with '?' becomes
            // empty.
            int paramsIndex = videoId.indexOf('?');
            if (paramsIndex >= 0) {
                videoId = videoId.substring(0, paramsIndex);
            }
        }
        if (videoId == null && feedItem == null) {
            finish();
        }

        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayerFragment(this);
        }

        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            // navFrom and filter are kept for the closed event in onDestroy as well as the opened
            // event here.
            filter = (UsageEvent.Filter) extras.getSerializable("flipboard_filter");
            logUsage = extras.getBoolean("log_usage", false);
            // Logs the open and records a view-history entry only when usage logging was requested
            // and an item exists.
            if (logUsage && feedItem != null) {
                UsageTracker2.logItemOpened(feedItem, section, navFrom, null, null, -1, false, filter);
                ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
            }
        }

        // The fragment goes into R.id.rl, the same view getRootView returns.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.rl, playerFragment);
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Clearing the field after release keeps later null checks from touching a released
        // player.
        if (player != null) {
            player.release();
            player = null;
        }
        // The closed event mirrors the opened one from onCreate, carrying activeTime, navFrom and
        // filter.
        if (logUsage && feedItem != null) {
            UsageTracker2.logItemClosed(feedItem, section, false,
                    1,
                    1, activeTime, navFrom, null, false, -1, false, filter);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // An IllegalStateException from the player is logged instead of thrown, so super.onPause
        // still runs.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            Logger.instance.error(e);
        }
        super.onPause();
    }
}
