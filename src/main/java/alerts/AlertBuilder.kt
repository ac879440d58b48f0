/*
 * Lets code name Material's alert dialog builder by a shorter alias.
 */
package alerts

import com.google.android.material.dialog.MaterialAlertDialogBuilder

typealias AlertBuilder = MaterialAlertDialogBuilder
