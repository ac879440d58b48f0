package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

/**
 * Popup menu helper that runs the click handler registered for each added item.
 *
 * @param context the Android context in which the menu is instantiated
 * @param anchor the UI element/view to which we're attaching the final menu displaying to the user
 */
class PopupMenuHelper(context: Context, anchor: View) {

    /**
     * The menu is anchored to this view when it is shown.
     */
    private val popupMenu = PopupMenu(context, anchor)

    // maps each menu item to the action passed in when calling "addItemWithId" or "addTextItem"
    private val menuActions = mutableMapOf<MenuItem, () -> Unit>()

    init {
        // Every click goes through dispatchItemClick, so each item runs the handler it was added
        // with.
        popupMenu.setOnMenuItemClickListener { item -> dispatchItemClick(item) }
    }

    private fun dispatchItemClick(item: MenuItem): Boolean {
        val clickHandler = menuActions[item]
        clickHandler?.invoke()
        // Returning false for an item with no registered handler leaves the click unhandled by
        // this listener.
        return clickHandler != null
    }

    /**
     * Add a menu item whose title is the given string resource.
     * @param resourceId the string resource used as this menu item's title
     * @param enabled `true` if this menu item should be enabled, `false` otherwise
     * @param clickHandler lambda that will be called when the item is clicked
     */
    fun addItemWithId(resourceId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(resourceId).setEnabled(enabled)
        // The content description copies the title; for a resource id that is the resolved string.
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        // Keyed by the MenuItem instance, so two items with the same title keep separate handlers.
        menuActions.put(menuItem, clickHandler)
    }

    /**
     * Add a menu item with the given String as the item title.
     * @param title the title of the item to be added
     * @param clickHandler lambda that will be called when the item is clicked
     */
    fun addTextItem(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        MenuItemCompat.setContentDescription(menuItem, menuItem.title)
        menuActions.put(menuItem, clickHandler)
    }

    /**
     * Show the context menu anchored to the view specified in the constructor.
     */
    fun show() {
        popupMenu.show()
    }

}
