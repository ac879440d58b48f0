/*
 * Builds its whole view in code: one TextView with centered gravity showing a fixed string
 * resource, with no arguments, no state and no layout file.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.resources.StringRes

/** What a magazine without stories shows. */
class MagazineEmptyFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            setText(StringRes.magazineEmptyMessage)
        }
}
