/*
 * Adds RecommendedFollowActivity injection on top of BaseActivity. The constructor registers a
 * context-available listener that calls the overridden injectOnce. That method reads the component
 * through the GeneratedComponentManager cast, treats it as a RecommendedFollowInjector and injects
 * this activity as a RecommendedFollowActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class RecommendedFollowInjectableActivity extends BaseActivity {
    /**
     * Set before inject runs, so injection happens at most once per instance.
     */
    private boolean injected6 = false;

    RecommendedFollowInjectableActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                injectOnce();
            }
        });
    }

    @Override
    protected void injectOnce() {
        if (!injected6) {
            injected6 = true;
            ((RecommendedFollowInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((RecommendedFollowActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
