/*
 * Lists one "service: account" line for each configured service the current user has an account
 * with, in the config's order, in a plain ListView.
 */
package tile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager

/** The reader's connected accounts: each service of the config that the user has an account with, and its name. */
class AccountsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val user = FlipboardManager.instance.user
        // mapNotNull drops services without an account, so a user with none sees an empty list.
        val accounts = AppConfig.services.mapNotNull { service -> user.getAccount(service.id)?.let { "${service.name}: ${it.name}" } }
        val list = ListView(inflater.context)
        // The list is computed once per view creation and does not refresh if accounts change
        // while shown.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, accounts)
        return list
    }

    companion object {
        @JvmStatic
        fun newInstance(fromSettings: Boolean) = AccountsFragment().apply {
            arguments = Bundle().apply { putBoolean("from_settings", fromSettings) }
        }
    }
}
