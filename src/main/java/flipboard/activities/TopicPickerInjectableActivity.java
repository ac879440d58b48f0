package flipboard.activities;

import android.content.Context;

import d.b_2;

public abstract class TopicPickerInjectableActivity extends BaseActivity {
    private boolean injected5 = false;

    TopicPickerInjectableActivity() {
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
        if (!injected5) {
            injected5 = true;
            ((TopicPickerInjector) ((gh.c_2) gh.d_2.a(this)).g()).inject((TopicPickerActivity) gh.d_2.a(this));
        }
    }
}
