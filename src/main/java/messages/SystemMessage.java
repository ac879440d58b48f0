package messages;

/** A row that the list adds itself: a date or a time, with the unread bar above it or not. */
public class SystemMessage extends ChatMessage {
    public final boolean unreadBar;

    public SystemMessage(String text, long createdAt, boolean unreadBar) {
        super(null, MessageType.SYSTEM, text, createdAt);
        this.unreadBar = unreadBar;
    }
}
