/*
 * A dialog fragment showing a ContentPicker seeded with the query argument; picking a section
 * closes the dialog and opens that section, passing "search".
 */
package search

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.LayoutNavigator

/**
 * The search dialog: the user searches and opens one of the sections found.
 */
class SearchLauncher : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast throws if the fragment is hosted by an activity that is not a
        // FlipboardActivity.
        val activity = requireActivity() as FlipboardActivity
        val picker = ContentPicker(activity, arguments?.getString(ARG_QUERY), true) { section ->
            dismiss()
            LayoutNavigator.open(activity, section, "search")
        }
        return AppCompatDialog(activity).apply { setContentView(picker.build()) }
    }

    fun show(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    companion object {
        private const val ARG_QUERY = "query"

        fun newInstance(query: String?): SearchLauncher = SearchLauncher().apply {
            // Keeping the query in arguments lets it survive the fragment being recreated; a null
            // query reaches the picker as null.
            arguments = Bundle().apply { putString(ARG_QUERY, query) }
        }
    }
}
