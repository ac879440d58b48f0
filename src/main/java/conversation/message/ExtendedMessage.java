/*
 * Adds caption and hint text to the base message fields; the constructor sets caption only, while
 * the copy constructor carries both.
 */
package conversation.message;

public abstract class ExtendedMessage extends BaseMessage {
    public String caption;
    public String hint;

    ExtendedMessage(
            String id,
            String body,
            long timestamp,
            ConversationContext conversation,
            String refersId,
            String type,
            String caption,
            String stateId,
            int status,
            boolean isRead,
            boolean isMock,
            MessageKind messageKind) {
        super(id, body, timestamp, conversation, status, stateId, refersId, type, isRead, isMock, messageKind);
        this.caption = caption;
    }

    protected ExtendedMessage(ExtendedMessage other) {
        super(other);
        this.caption = other.caption;
        this.hint = other.hint;
    }

    @Override
    public void copyFrom(final Message other) {
        // Only caption is taken from another ExtendedMessage, so hint keeps this message's value;
        // other message types get just the base merge.
        super.copyFrom(other);
        if (other instanceof ExtendedMessage) {
            this.caption = ((ExtendedMessage) other).caption;
        }
    }
}
