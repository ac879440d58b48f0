package flipboard.activities;

import android.content.Context;

import d.b_2;

public abstract class RecommendedFollowInjectableActivity extends BaseActivity {
    private boolean injected6 = false;

    RecommendedFollowInjectableActivity() {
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
        if (!injected6) {
            injected6 = true;
            ((RecommendedFollowInjector) ((gh.c_2) gh.d_2.a(this)).g()).inject((RecommendedFollowActivity) gh.d_2.a(this));
        }
    }
}
