/*
 * Shows a titled list of section titles, taken from the section-list-item JSON argument when it
 * carries items. Otherwise it fetches them from the server for the account's config service and
 * page key. newInstance stores the four arguments under the keys onCreateView reads back.
 */
package tile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity
import flipboard.model.SectionListResult
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import json.FlipmagVariables

/**
 * The sections a service lists for an account (its lists, say): the children of the section list item
 * it was opened with, else the list the server gives for the page key.
 */
class ServiceListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val list = ListView(inflater.context)
        // The title is a header row that cannot be selected.
        list.addHeaderView(TextView(inflater.context).apply { text = args.getString("key_title") }, null, false)
        // The adapter starts empty and is attached at once, so titles fetched later are just added
        // to it.
        val titles = ArrayAdapter<String>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = titles
        // a SectionListItem's json has the same "items" as a SectionListResult
        val item = FlipmagVariables.fromJson(args.getString("key_section_list_item"), SectionListResult::class.java)
        // Parsed JSON with a null items list falls back to the server fetch like missing JSON
        // does.
        if (item?.items != null) {
            titles.addAll(item.items.map { it.title })
        } else {
            val mgr = FlipboardManager.instance
            mgr.flap.fetchSectionLists(mgr.user, mgr.getConfigService(args.getString("key_account_id")), args.getString("key_pagekey"),
                object : FlapService.SectionListCallback {
                    override fun onSuccess(result: SectionListResult) {
                        // Posting to the list moves the adapter change onto the main thread,
                        // whichever thread the callback runs on.
                        list.post { titles.addAll(result.items.orEmpty().map { it.title }) }
                    }

                    override fun onFailure(errorMessage: String) {
                        // The activity is null once the fragment is detached, so the safe cast
                        // then shows no error.
                        list.post { (activity as? FlipboardActivity)?.messenger?.showError(errorMessage) }
                    }
                })
        }
        return list
    }

    companion object {
        @JvmStatic
        fun newInstance(accountId: String?, pageKey: String?, title: String?, sectionListItem: String?) = ServiceListFragment().apply {
            // These keys must match the ones onCreateView reads, or the fragment gets null values.
            arguments = Bundle().apply {
                putString("key_account_id", accountId)
                putString("key_pagekey", pageKey)
                putString("key_title", title)
                putString("key_section_list_item", sectionListItem)
            }
        }
    }
}
