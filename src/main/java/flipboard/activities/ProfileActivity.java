/*
 * Shows the profile screen: a white toolbar with a divider, titled from a string resource, above
 * the generic fragment container. A ContentGuideFragment is added into that container.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBottomSheetEnabled(true);

        setContentView(LayoutRes.generic_fragment);
        FLToolbar toolbar = findViewById(IdRes.toolbar);
        setToolbar(toolbar);
        toolbar.setTitle(StringRes.profile_title);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        View container = findViewById(IdRes.generic_fragment_container);
        Fragment fragment = new ContentGuideFragment();
        // The fragment receives all of the launch intent's extras as its arguments, so callers
        // configure it through this activity's intent.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
            .beginTransaction()
            .add(container.getId(), fragment, "PROFILE")
            .commit();
    }
}
