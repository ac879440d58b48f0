/*
 * Injects this activity at most once, on the first context-available callback. It casts itself to
 * Hilt's component manager, takes the FirstLaunchCoverInjector component from it and passes
 * itself, cast to FirstLaunchCoverActivity, to that component's inject method.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class FirstLaunchCoverActivityBase extends FlipboardActivity {
  /**
   * Set before injecting, so any later injectOnce call returns without doing anything.
   */
  private boolean injected = false;

  FirstLaunchCoverActivityBase() {
    super();
    registerContextListener();
  }

  private void registerContextListener() {
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectOnce();
      }
    });
  }

  @Override
  protected void injectOnce() {
    if (!injected) {
      injected = true;
      GeneratedComponentManager componentManager = (GeneratedComponentManager) UnsafeCasts.unsafeCast(this);
      FirstLaunchCoverInjector injector = (FirstLaunchCoverInjector) componentManager.generatedComponent();
      injector.inject((FirstLaunchCoverActivity) UnsafeCasts.unsafeCast(this));
    }
  }
}
