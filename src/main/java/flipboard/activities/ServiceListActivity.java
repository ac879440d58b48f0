/*
 * Hosts a ServiceListFragment, built from four string extras of the launch intent, in the service
 * list layout's container.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.resources.IdRes;
import app.resources.LayoutRes;

import tile.ServiceListFragment;

public class ServiceListActivity extends BaseActivity {

    @Override
    public String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.service_list_activity);
        View container = findViewById(IdRes.generic_fragment_container);
        Intent intent = getIntent();
        // The four extras are passed in order as account id, page key, title and section list
        // item. An absent extra reaches the fragment as null.
        ServiceListFragment fragment = ServiceListFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        getSupportFragmentManager()
                .beginTransaction()
                .add(container.getId(), fragment, "SERVICE_LIST")
                .commit();
    }

}
