/*
 * A plain settings row, the non-checkbox counterpart of FLCheckBoxPreference, whose optional link
 * opens from a button in the row.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.resources.IdRes
import app.resources.LayoutRes
import ui.ActivityLinks

class FLPreference(context: Context) : Preference(context) {

    private var link: String? = null

    /** The id of the app feature this row is for. */
    private var featureId: String? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holder.findViewById(IdRes.link_button)?.apply {
            setOnClickListener {
                (context as? Activity)?.let {
                    ActivityLinks.openLink(it, link)
                }
            }
        }
    }

    /**
     * Switches to the link layout so that a link_button exists for onBindViewHolder to wire.
     */
    fun setLink(link: String?) {
        this.link = link
        this.layoutResource = LayoutRes.preference_link
    }

    fun setFeatureId(featureId: String) {
        this.featureId = featureId
    }
}
