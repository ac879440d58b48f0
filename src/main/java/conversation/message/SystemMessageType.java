/*
 * Enumerates eight system message types, starting with NONE.
 */
package conversation.message;

public enum SystemMessageType {
    NONE,
    CONVERSATION_ENDED_MESSAGE,
    START_NEW_CONVERSATION,
    CSAT_RATING,
    ARCHIVAL_MESSAGE,
    AUTHOR_MISMATCH,
    REJECTED_MESSAGE,
    REDACTED_STATE;
}
