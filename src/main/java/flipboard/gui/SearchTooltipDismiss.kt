/*
 * Marks the search-more-topics tooltip as seen whenever it is invoked.
 */
package flipboard.gui

import app.ui.UserCommStore

internal object SearchTooltipDismiss : () -> Unit {
    override fun invoke() {
        UserCommStore.setSeen("search_more_topics_tooltip", true)
    }
}
