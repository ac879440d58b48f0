package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.followers.FollowersView
import flipboard.activities.FlipboardActivity

/** A list of users: the followers of the profile of "extra_user_id", under the title of the screen. */
class UserListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        return FollowersView(requireActivity() as FlipboardActivity, args.getString("extra_user_id")!!, args.getString("fragment_title")).build()
    }
}
