package dialogs

/** The listener of a dialog's buttons, cancel and dismiss. */
typealias DialogEventListener = DialogCallback

/** The base of the app's dialog fragments. */
typealias PrivacyManagerDialog = CallbackDialogFragment
