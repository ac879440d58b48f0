/*
 * A category header that, in compact mode, drops the outer margins of headers that show no title.
 */
package flipboard.preference

import android.content.Context
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

class FLPreferenceCategory(context: Context) : PreferenceCategory(context) {

    private var compact = false

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        if (compact) {
            // Remove the margins of a header that has no title
            val title = getTitle()
            // A null, empty or whitespace-only title counts as no title.
            if (title.isNullOrBlank()) {
                val rootView = holder.itemView
                // The row's parent must give it margin layout params for this cast to succeed;
                // assigning them back applies the zeroed margins.
                val lyt = rootView.layoutParams as ViewGroup.MarginLayoutParams
                lyt.setMargins(0, 0, 0, 0)
                rootView.layoutParams = lyt
            }
        }
    }

    fun setCompact(compact: Boolean) {
        this.compact = compact
    }
}
