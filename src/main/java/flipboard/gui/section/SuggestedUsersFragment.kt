/*
 * Lists, by name, the users suggested for the user in the "extra_user_id" argument. onCreateView
 * builds a bare ListView with an empty adapter and asks the Flap service for that user's suggested
 * followers. When the answer comes, it fills the adapter, or shows the error through the host
 * activity's messenger. Build it with newInstance, since onCreateView needs the arguments that it
 * sets.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity
import flipboard.service.FlapService
import flipboard.service.FlipboardManager

/** The users suggested to the user "extra_user_id" to follow, by name. */
class SuggestedUsersFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val names = ArrayAdapter<String>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = names
        FlipboardManager.instance.flap.fetchFollowList(requireArguments().getString("extra_user_id"), null,
            FlapService.FollowSuggestionType.SUGGESTED_FOLLOWERS, false, null,
            object : FlapService.ResponseCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    // An entry of "items" that is not a map or has no "title" is dropped, and a
                    // missing or non-list "items" gives no names.
                    val users = (result["items"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("title")?.toString() }
                    // Posted to the list so the adapter changes on the UI thread, whatever thread
                    // the callback runs on.
                    list.post { names.addAll(users) }
                }

                override fun onFailure(errorMessage: String) {
                    // The cast gives null when the fragment has no activity or its activity is no
                    // FlipboardActivity, and then no error is shown.
                    list.post { (activity as? FlipboardActivity)?.messenger?.showError(errorMessage) }
                }
            })
        return list
    }

    companion object {
        @JvmStatic
        fun newInstance(userId: String?, navFrom: String?) = SuggestedUsersFragment().apply {
            arguments = Bundle().apply {
                putString("extra_user_id", userId)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
