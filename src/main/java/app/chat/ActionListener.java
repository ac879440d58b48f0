/*
 * Callback for closing a view and for triggering a composer action.
 */
package app.chat;

public interface ActionListener {
    void onClose();
    void onAction(ComposerAction action);
}
