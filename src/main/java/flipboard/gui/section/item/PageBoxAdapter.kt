/*
 * Shows a fixed list of magazines in a RecyclerView. Each holder is created for the given section
 * and bound to the magazine at its position, with the shared action handler and the string
 * "pagebox". The item count always follows the list's size, but the adapter is not notified when
 * that list changes.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cynono.MagazineItem
import app.cynono.MagazineViewHolder
import flipboard.service.Section
import app.ui.SectionActions

class PageBoxAdapter(private val section: Section, private val actionHandler: SectionActions, private val magazineList: List<MagazineItem>)
	: RecyclerView.Adapter<MagazineViewHolder>() {
	override fun getItemCount() = magazineList.size

	override fun onBindViewHolder(holder: MagazineViewHolder, position: Int) {
		holder.bind(magazineList[position].magazine, actionHandler, false, "pagebox")
	}
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		MagazineViewHolder.create(section, parent)
}
