/*
 * Shows the current user's magazines by title in a two-column grid and opens the tapped one
 * through IntentFactory, passing on the navFrom from the fragment's arguments. Create it with
 * newInstance, since onCreateView calls requireArguments.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import androidx.fragment.app.Fragment
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory

/** The grid of the reader's magazines; a tap opens the magazine. */
class MelsaRixFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A null navFrom given to newInstance becomes "magazine_grid".
        val navFrom = requireArguments().getString("extra_nav_from") ?: "magazine_grid"
        val magazines = FlipboardManager.instance.user.magazines
        val grid = GridView(inflater.context)
        grid.numColumns = 2
        grid.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, magazines.map { it.title })
        // The position indexes the same magazines list that the titles were mapped from, so each
        // tap maps to its own magazine's remote id.
        grid.setOnItemClickListener { _, _, position, _ -> IntentFactory.openMagazine(requireActivity(), magazines[position].remoteid, navFrom) }
        return grid
    }

    companion object {
        @JvmStatic
        fun newInstance(sectionId: String?, navFrom: String?) = MelsaRixFragment().apply {
            arguments = Bundle().apply {
                putString("extra_section_id", sectionId)
                putString("extra_nav_from", navFrom)
            }
        }
    }
}
