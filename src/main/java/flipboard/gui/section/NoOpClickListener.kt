/*
 * Click handler that does nothing, for slots requiring a (View) -> Unit.
 */
package flipboard.gui.section

import android.view.View

internal object NoOpClickListener : (View) -> Unit {
    override fun invoke(it: View) {}
}
