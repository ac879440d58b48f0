/*
 * Enumerates the two actions a composer can trigger or confirm.
 */
package app.chat;

public enum ComposerAction {
    START_NEW_CONVERSATION,
    SCREENSHOT_ATTACHMENT;

}
