/*
 * Turns ViewActivation on or off for the fragment's root view as it becomes seen or hidden, driven
 * by both resume/pause and the user-visible hint. Lifecycle callbacks act only while this fragment
 * and any parent fragment are user-visible. Hint changes act only while the fragment is resumed.
 * So a hint set to false while resumed deactivates the view once, and the later onPause skips it.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.ui.Logger;

import activation.ViewActivation;

public abstract class VisibilityTrackingFragment extends BaseFragment {
    private static final Logger log = Logger.create("pages");

    private final String tag = getClass().getSimpleName();
    /**
     * Starts as true, so a fragment that never receives a hint is tracked on every resume and
     * pause.
     */
    private boolean userVisible = true;

    public void trackResume(boolean isResuming) {
        log.debug("> %s , isResuming: %s", tag, isResuming);
        View v = getView();
        if (v != null) {
            ViewActivation.setActive(v, true);
        }
    }

    public void trackPause(boolean isPausing) {
        log.debug("  %s < , isPausing: %s", tag, isPausing);
        View v = getView();
        if (v != null) {
            ViewActivation.setActive(v, false);
        }
    }

    @Override public void onPause() {
        super.onPause();

        // Only track when this fragment and its parent (if any) are visible to the user
        Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            trackPause(true);
        }
    }

    @Override public void onResume() {
        super.onResume();

        // Only track when this fragment and its parent (if any) are visible to the user
        Fragment parent = getParentFragment();
        if (userVisible && (parent == null || parent.getUserVisibleHint())) {
            trackResume(true);
        }
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                trackResume(false);
            } else {
                trackPause(false);
            }
        }
        // Read by onResume and onPause to skip tracking while this fragment is hidden.
        userVisible = isVisibleToUser;
    }
}
