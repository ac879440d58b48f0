package messages;

/** Consecutive messages shown as one row; count says how many. */
public class MessageGroup extends ChatMessage {
    public int count;

    public MessageGroup(Long id, long createdAt) {
        super(id, MessageType.SYSTEM, null, createdAt);
    }
}
