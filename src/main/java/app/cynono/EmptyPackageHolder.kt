/*
 * A view holder for package items that have nothing to show: bind ignores its arguments.
 */
package app.cynono

import android.view.View
import flipboard.service.Section

class EmptyPackageHolder internal constructor(view: View) : BaseItemViewHolder(view) {
    override fun bind(packageItem: PackageItem, section: Section) { }
}
