package app.di;

import android.content.Context;

import dagger.hilt.android.EntryPointAccessors;

/** Gets an entry point of the application component, for classes that are not injected. */
public final class AppEntryPoints {
    private AppEntryPoints() {
    }

    public static <T> T fromApplication(Context context, Class<T> entryPoint) {
        return EntryPointAccessors.fromApplication(context, entryPoint);
    }
}
