package flipboard.activities;

import android.content.Context;

import d.b_2;

public abstract class LocalTvInjectableActivity extends BaseActivity {
    private boolean injected3 = false;

    LocalTvInjectableActivity() {
        registerContextListener();
    }

    private void registerContextListener() {
        addOnContextAvailableListener(new b_2() {
            @Override
            public void a(Context context) {
                injectOnce();
            }
        });
    }

    @Override
    protected void injectOnce() {
        if (!injected3) {
            injected3 = true;
            ((LocalTvActivityInjector) ((gh.c_2) gh.d_2.a(this)).g()).injectLocalTvActivity((FlipboardLocalTvActivity) gh.d_2.a(this));
        }
    }
}
