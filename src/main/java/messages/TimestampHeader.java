package messages;

/** The sender's name above the time of a message. */
public class TimestampHeader extends SystemMessage {
    public final String senderName;

    public TimestampHeader(String senderName, String date, long createdAt, boolean unreadBar) {
        super(date, createdAt, unreadBar);
        this.senderName = senderName;
    }
}
