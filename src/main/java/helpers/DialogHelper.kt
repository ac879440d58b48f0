/*
 * Sets a title resource on a Material alert dialog builder and returns the builder.
 */
package helpers

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.setTitleRes

object DialogHelper {
    @JvmStatic
    fun withTitle(builder: MaterialAlertDialogBuilder, titleRes: Int): MaterialAlertDialogBuilder = builder.setTitleRes(titleRes)
}
