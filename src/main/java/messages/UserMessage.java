/*
 * A message of the given type, whose delivery status is set at construction and read through
 * status().
 */
package messages;

public class UserMessage extends ChatMessage {
    private DeliveryStatus status;

    public UserMessage(Long id, MessageType type, String body, long createdAt, DeliveryStatus status) {
        super(id, type, body, createdAt);
        this.status = status;
    }

    public DeliveryStatus status() {
        return status;
    }
}
