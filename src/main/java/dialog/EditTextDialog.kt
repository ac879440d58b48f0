/*
 * Lets code in this package use dialogs.TextEditDialog under the name EditTextDialog.
 */
package dialog

typealias EditTextDialog = dialogs.TextEditDialog
