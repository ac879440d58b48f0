/*
 * A SCREENSHOT message with no body text. Its status is public and can be changed after creation.
 */
package messages;

public class ScreenshotMessage extends ChatMessage {
    public DeliveryStatus status;

    public ScreenshotMessage(Long id, long createdAt, DeliveryStatus status) {
        super(id, MessageType.SCREENSHOT, null, createdAt);
        this.status = status;
    }
}
