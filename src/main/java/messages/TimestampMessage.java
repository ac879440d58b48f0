/*
 * A system row whose text is the given date, with or without the unread bar.
 */
package messages;

public class TimestampMessage extends SystemMessage {
    public TimestampMessage(String date, long createdAt, boolean unreadBar) {
        super(date, createdAt, unreadBar);
    }
}
