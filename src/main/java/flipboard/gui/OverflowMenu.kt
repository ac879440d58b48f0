/*
 * Wraps a PopupMenuHelper anchored at a view: items are added with a title and click action, then
 * show displays the menu.
 */
package flipboard.gui

import android.content.Context
import android.view.View

/**
 * The menu of a screen's overflow button.
 */
class OverflowMenu(context: Context, anchor: View) {
    private val menu = PopupMenuHelper(context, anchor)

    fun addItem(titleResId: Int, onClick: () -> Unit) = menu.addItemWithId(titleResId, true, onClick)

    fun addTextItem(title: String, onClick: () -> Unit) = menu.addTextItem(title, onClick)

    fun show() = menu.show()
}
