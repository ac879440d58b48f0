/*
 * The kinds of chat row: user texts and replies, screenshots, admin texts and system rows.
 */
package messages;

public enum MessageType {
    USER_TEXT,
    USER_RESP_FOR_TEXT_INPUT,
    USER_RESP_FOR_OPTION_INPUT,
    SCREENSHOT,
    ADMIN_TEXT,
    SYSTEM
}
