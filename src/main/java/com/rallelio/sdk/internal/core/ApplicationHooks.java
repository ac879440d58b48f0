/*
 * Registers itself for the app's activity lifecycle when constructed, and keeps a weak reference
 * to the last resumed activity. Each resume tells every live subscriber that the app was
 * foregrounded, with firstRun true only on this instance's first resume. Each fresh creation, as
 * opposed to a restore from saved state, passes the activity's intent to the subscribers.
 * Subscribers sit in the nested Observable as weak references, and notifications go to a snapshot
 * of those still alive.
 */
package com.rallelio.sdk.internal.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Follows the app's activities: which one was foregrounded last, and tells the subscribers when an activity comes to
 * the foreground ({@code firstRun} the first time in this process) or starts with an intent.
 */
public class ApplicationHooks implements Application.ActivityLifecycleCallbacks {

    /** What the subscribers of the hooks are told. */
    public interface OnApplicationEvent {
        void onForegrounded(boolean firstRun);

        void onIntent(Intent intent);
    }

    /** The subscribers, held weakly: a subscriber that is no longer used drops out. */
    public static class Observable {
        private final List<WeakReference<OnApplicationEvent>> subscribers = new ArrayList<>();

        public synchronized void subscribeWeak(OnApplicationEvent subscriber) {
            // Removing first keeps one entry per subscriber and prunes cleared references on the
            // way.
            unsubscribe(subscriber);
            subscribers.add(new WeakReference<>(subscriber));
        }

        public synchronized void unsubscribe(OnApplicationEvent subscriber) {
            for (Iterator<WeakReference<OnApplicationEvent>> it = subscribers.iterator(); it.hasNext(); ) {
                OnApplicationEvent held = it.next().get();
                // Matches by identity, not equals, and drops any entry whose subscriber has been
                // collected.
                if (held == null || held == subscriber) {
                    it.remove();
                }
            }
        }

        synchronized List<OnApplicationEvent> subscribers() {
            // A copy of the live subscribers, so callbacks run outside the lock and may subscribe
            // or unsubscribe while being notified.
            List<OnApplicationEvent> held = new ArrayList<>();
            for (WeakReference<OnApplicationEvent> reference : subscribers) {
                if (reference.get() != null) {
                    held.add(reference.get());
                }
            }
            return held;
        }
    }

    private final Observable observable = new Observable();
    /**
     * Weak, so the activity the hooks saw last is not kept from being collected once it is
     * finished.
     */
    private WeakReference<Activity> lastForegroundedActivity = new WeakReference<>(null);
    private boolean foregroundedBefore;

    public ApplicationHooks(Application application) {
        // Only lifecycle events that happen after this registration reach the hooks.
        application.registerActivityLifecycleCallbacks(this);
    }

    public Observable getObservable() {
        return observable;
    }

    /** The activity that came to the foreground last, while it lives; else null. */
    public Activity getLastForegroundedActivity() {
        return lastForegroundedActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A null saved state means a fresh start, so the intent is not delivered again when an
        // activity is recreated from saved state.
        if (savedInstanceState == null && activity.getIntent() != null) {
            for (OnApplicationEvent subscriber : observable.subscribers()) {
                subscriber.onIntent(activity.getIntent());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Any resume counts, including moving between the app's own activities.
        lastForegroundedActivity = new WeakReference<>(activity);
        boolean firstRun = !foregroundedBefore;
        foregroundedBefore = true;
        for (OnApplicationEvent subscriber : observable.subscribers()) {
            subscriber.onForegrounded(firstRun);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the matching activity clears the reference; destroying another activity leaves it
        // as it is.
        if (lastForegroundedActivity.get() == activity) {
            lastForegroundedActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
