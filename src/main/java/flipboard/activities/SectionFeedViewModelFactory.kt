/*
 * Fetches the SectionFeedViewModel scoped to the activity, so repeated calls return the same
 * instance.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

class SectionFeedViewModelFactory(private val activity: FragmentActivity) : () -> SectionFeedViewModel {
    override fun invoke(): SectionFeedViewModel {
        return ViewModelProvider(activity).get(SectionFeedViewModel::class.java)
    }
}
