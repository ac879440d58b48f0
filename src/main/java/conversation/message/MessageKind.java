/*
 * Lists the message kinds that a user message hands to its base class.
 */
package conversation.message;

public enum MessageKind {
    FAQ_LIST,
    FAQ_LIST_WITH_OPTION_INPUT,
    CONFIRMATION_REJECTED,
    USER_SMART_INTENT
}
