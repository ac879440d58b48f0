/*
 * Adds TopicPickerActivity injection on top of BaseActivity. The constructor's context-available
 * listener calls the overridden injectOnce. That method gets the component through the
 * GeneratedComponentManager cast, treats it as a TopicPickerInjector and injects this activity as
 * a TopicPickerActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class TopicPickerInjectableActivity extends BaseActivity {
    /**
     * Set before inject runs, so injection happens at most once per instance.
     */
    private boolean injected5 = false;

    TopicPickerInjectableActivity() {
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
        if (!injected5) {
            injected5 = true;
            ((TopicPickerInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).inject((TopicPickerActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
