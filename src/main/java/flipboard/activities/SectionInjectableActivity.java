/*
 * Adds SectionActivity injection on top of BaseActivity. A listener added in the constructor calls
 * the overridden injectOnce once a context is available. That method takes the component from the
 * GeneratedComponentManager cast as a SectionActivityInjector and calls injectSectionActivity with
 * this activity.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class SectionInjectableActivity extends BaseActivity {
    /**
     * Guards the override so repeated injectOnce calls inject only once.
     */
    private boolean injected4 = false;

    SectionInjectableActivity() {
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
        if (!injected4) {
            injected4 = true;
            ((SectionActivityInjector) ((GeneratedComponentManager<?>) UnsafeCasts.unsafeCast(this)).generatedComponent()).injectSectionActivity((SectionActivity) UnsafeCasts.unsafeCast(this));
        }
    }
}
