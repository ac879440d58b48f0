/*
 * Callback that reports whether a given composer action was confirmed or declined.
 */
package app.chat;

public interface ActionFlagListener {
    void onActionConfirmed(ComposerAction action, boolean confirmed);
}
