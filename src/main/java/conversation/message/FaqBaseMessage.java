/*
 * A BaseMessage with a direction string; it starts with status 0, unread and not mock, with no
 * state, refers or type, and its copy constructor keeps the direction.
 */
package conversation.message;

/** A message of the support bot that suggests FAQs. */
public abstract class FaqBaseMessage extends BaseMessage {
    public final String messageDirection;

    FaqBaseMessage(String id, String body, String messageDirection, long timestamp, ConversationContext conversation, MessageKind kind) {
        super(id, body, timestamp, conversation, 0, null, null, null, false, false, kind);
        this.messageDirection = messageDirection;
    }

    protected FaqBaseMessage(FaqBaseMessage other) {
        super(other);
        this.messageDirection = other.messageDirection;
    }
}
