/*
 * Hosts one of several fragments, chosen by an integer type passed in the launch intent. The
 * static builders pack the title, type, navigation source and toolbar style into extras. onCreate
 * reads them back, creates the matching fragment, picks a layout with or without a toolbar, and
 * swaps the fragment into the shared container. The type is kept in a field, so the analytics
 * screen name and the exit animation in finish follow the fragment shown. A type with no case
 * leaves the container empty.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.resources.AnimRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

import requestlog.RequestLogFragment;
import discover.DiscoverFragment;
import tile.AccountsFragment;

import util.MathUtils;

import flipboard.gui.PinValidatorFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.MagazineEmptyFragment;
import flipboard.gui.section.MelsaRixFragment;
import flipboard.gui.section.SuggestedUsersFragment;
import flipboard.gui.section.UserListFragment;

import java.util.List;

public class GenericFragmentActivity extends BaseActivity {

    // Fragment types whose layout comes without a toolbar
    private static final List<Integer> noToolbarTypes = MathUtils.listOf(new Integer[]{16, 26});

    private Fragment fragment;
    /**
     * Set once in onCreate from the intent, defaulting to 0, which matches no case, so no fragment
     * is created and the screen name is "unnamed_generic".
     */
    private int genericFragmentType;

    /**
     * Uses toolbar style 0, which selects the standard generic_fragment layout.
     */
    public static Intent newIntent(Context context, String title, int genericFragmentType, String name) {
        return newIntentWithToolbarStyle(context, title, genericFragmentType, name, 0);
    }

    public static Intent newIntentWithToolbarStyle(Context context, String title, int genericFragmentType, String name, int style) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", genericFragmentType);
        intent.putExtra("extra_nav_from", name);
        intent.putExtra("extra_toolbar_style", style);
        return intent;
    }

    @Override
    public String getScreenName() {
        // Mirrors the type cases in onCreate; a type handled there but missing here would report
        // "unnamed_generic".
        switch (genericFragmentType) {
            case 2:
                return "accounts";

            case 3:
                return "request_log";

            case 4:
                return "user_list";

            case 5:
                return "suggested_users";

            case 10:
                return "magazine_grid";

            case 12:
                return  "magazine_empty";

            case 16:
                return  "magazine_contributors";

            case 18:
                return "pin_validator";

            case 26:
                return "discover_generic";

            case 15:
                return "licenses";

            case 27:
                return "generic_webview";

            default:
                return "unnamed_generic";
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Only the discover type (26) gets a custom exit: no animation for the screen coming back
        // and activity_exit for this one. The transition is set right after super.finish(), where
        // Android applies it.
        if (genericFragmentType == 26) {
            overridePendingTransition(AnimRes.no_anim, AnimRes.activity_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Without extras there is no type to host, so the activity closes before building any UI.
        if (extras == null) {
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        genericFragmentType = extras.getInt("generic_fragment_type", 0);

        final String name = extras.getString("extra_nav_from");

        switch (genericFragmentType) {
            case 2:
                fragment = AccountsFragment.newInstance(false);
                break;

            case 3:
                fragment = new RequestLogFragment();
                break;

            case 4:
                fragment = new UserListFragment();
                // The user list receives the whole extras bundle as its arguments, while the other
                // types pick single extras out.
                fragment.setArguments(extras);
                break;

            case 5:
                fragment = SuggestedUsersFragment.newInstance(extras.getString("extra_user_id"), name);
                interceptEnabled = false;
                break;

            case 10:
                fragment = MelsaRixFragment.newInstance(extras.getString("extra_section_id"), name);
                break;

            case 12:
                fragment = new MagazineEmptyFragment();
                break;

            case 16:
                fragment = ContributorListFragment.newInstance(extras.getString("extra_section_id"));
                break;

            case 18:
                fragment = PinValidatorFragment.newInstance();
                break;

            case 26:
                fragment = new DiscoverFragment();
                interceptEnabled = false;
                break;

            case 15:
                fragment = LicensesFragment.newInstance();
                break;

            case 27:
                fragment = FLWebViewFragment.newInstance(extras.getString("extra_url"), name);
                break;
        }

        String titleString = extras.getString("fragment_title") ;
        FLToolbar toolbar = null;

        if (noToolbarTypes.contains(genericFragmentType)) {
            setContentView(LayoutRes.generic_fragment_no_toolbar);
        } else {
            // Any nonzero style value selects the alternate toolbar layout.
            if (extras.getInt("extra_toolbar_style", 0) == 0) {
                setContentView(LayoutRes.generic_fragment);
            } else {
                setContentView(LayoutRes.generic_fragment_alt_toolbar);
            }
            toolbar = findViewById(IdRes.toolbar);
            setToolbar(toolbar);

            // Only reached for toolbar layouts, so toolbar is non-null here.
            if (genericFragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }

        // toolbar stays null for the no-toolbar types, which skips the title even when one was
        // passed.
        if (titleString != null && toolbar != null) {
            toolbar.setTitle(titleString);
        }

        if (fragment != null) {
            // replace removes whatever fragments the container held before adding this one under
            // the "generic_fragment_type" tag.
            getSupportFragmentManager().beginTransaction()
                    .replace(IdRes.generic_fragment_container, fragment, "generic_fragment_type")
                    .commit();

            // The visibility hint is raised here and lowered in onDestroy, bracketing the
            // activity's lifetime.
            fragment.setUserVisibleHint(true);

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }
}
