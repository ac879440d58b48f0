/*
 * Adds FlipboardLocalTvActivity injection on top of BaseActivity. A context-available listener
 * registered in the constructor calls the overridden injectOnce. That method casts this activity
 * to GeneratedComponentManager, takes its component as a LocalTvActivityInjector and passes itself
 * to injectLocalTvActivity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class LocalTvInjectableActivity extends BaseActivity {
    /**
     * Guards the override so that repeated injectOnce calls inject only once.
     */
    private boolean injected3 = false;

    LocalTvInjectableActivity() {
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
        if (!injected3) {
            injected3 = true;
            ((LocalTvActivityInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectLocalTvActivity((FlipboardLocalTvActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
