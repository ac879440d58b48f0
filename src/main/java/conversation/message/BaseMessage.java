/*
 * Extends Message with a state id, a referenced id, a type, a read flag and a mock flag; the
 * package-private constructor sets them all.
 */
package conversation.message;

public abstract class BaseMessage extends Message {
    public String stateId;
    public String refersId;
    public String type;
    public boolean isRead;
    public final boolean isMock;

    BaseMessage(String id, String body, long timestamp, ConversationContext conversation, int status, String stateId,
                String refersId, String type, boolean isRead, boolean isMock, MessageKind kind) {
        super(id, body, timestamp, conversation, status, kind);
        this.stateId = stateId;
        this.refersId = refersId;
        this.type = type;
        this.isRead = isRead;
        this.isMock = isMock;
    }

    /**
     * After Message's own copy, copies each field by reference, so both messages share the same
     * strings.
     */
    protected BaseMessage(BaseMessage other) {
        super(other);
        this.stateId = other.stateId;
        this.refersId = other.refersId;
        this.type = other.type;
        this.isRead = other.isRead;
        this.isMock = other.isMock;
    }
}
