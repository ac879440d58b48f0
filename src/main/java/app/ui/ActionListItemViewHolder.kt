package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.IdRes
import app.resources.LayoutRes

/**
 * The views of one action in an [ActionSheet]: icon, title, description and the mark of the selected action.
 */
class ActionListItemViewHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(LayoutRes.action_list_item, parent, false)
    val titleView: TextView = itemView.requireViewById(IdRes.action_list_item_title)
    val descriptionView: TextView = itemView.requireViewById(IdRes.action_list_item_description)
    val iconView: ImageView = itemView.requireViewById(IdRes.action_list_item_icon)
    val selectedIconView: ImageView = itemView.requireViewById(IdRes.action_list_item_selected_icon)
}
