package ui

import android.view.View

/** Views that a page gave back, kept for the next page to reuse (a section's toolbars). */
class ViewPool {
    private val views = ArrayList<View>()

    fun recycledViews(): MutableList<View> = views
}
