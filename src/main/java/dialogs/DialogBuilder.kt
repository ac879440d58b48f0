/*
 * Lets code name Material's alert dialog builder DialogBuilder.
 */
package dialogs

import com.google.android.material.dialog.MaterialAlertDialogBuilder

typealias DialogBuilder = MaterialAlertDialogBuilder
