package app.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import flipboard.app.CoreInitializer;

/**
 * The app's Application: holds the singleton component that Hilt's activity and view model code asks
 * for their components and entry points.
 */
public class FlipboardApplication extends Application implements GeneratedComponentManager<Object> {
    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(() -> new AppComponent(FlipboardApplication.this));

    @Override
    public void onCreate() {
        super.onCreate();
        CoreInitializer.initialize(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager.generatedComponent();
    }
}
