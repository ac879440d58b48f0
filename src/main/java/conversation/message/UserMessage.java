package conversation.message;

/** A message that the user writes; it has no id until the service has it. */
public abstract class UserMessage extends BaseMessage {
    public final String messageDirection;

    UserMessage(String body, String messageDirection, long timestamp, ConversationContext conversation, MessageKind kind) {
        super("", body, timestamp, conversation, 0, null, null, null, true, false, kind);
        this.messageDirection = messageDirection;
    }

    protected UserMessage(UserMessage other) {
        super(other);
        this.messageDirection = other.messageDirection;
    }
}
