package flipboard.activities;

import android.content.Context;

import d.b_2;

public abstract class SectionInjectableActivity extends BaseActivity {
    private boolean injected4 = false;

    SectionInjectableActivity() {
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
        if (!injected4) {
            injected4 = true;
            ((SectionActivityInjector) ((gh.c_2) gh.d_2.a(this)).g()).injectSectionActivity((SectionActivity) gh.d_2.a(this));
        }
    }
}
