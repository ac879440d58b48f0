/*
 * On each call, reads the toolbar dimension from the toolbar's resources and returns it as whole
 * pixels.
 */
package flipboard.gui.actionbar

import app.resources.ViewResourceIds

internal class ToolbarDimensionProvider(val toolbar: FLToolbar): Function0<Int> {

    override fun invoke(): Int {
        return toolbar.resources.getDimensionPixelSize(ViewResourceIds.toolbarDimension)
    }

}
