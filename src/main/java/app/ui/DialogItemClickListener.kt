/*
 * Sends a dialog item click to the listener at the same index in the list, passing the fragment's
 * dialog and that index.
 */
package app.ui

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import dialogs.DialogCallback

class DialogItemClickListener(
    private val itemClickListener: ArrayList<DialogInterface.OnClickListener>
) : DialogCallback() {

    override fun onItemClick(fragment: DialogFragment, index: Int) {
        // An index outside the list throws IndexOutOfBoundsException.
        itemClickListener[index].onClick(fragment.dialog, index)
    }
}
