/*
 * A system row holding a date text, with or without the unread bar.
 */
package messages;

public class DateHeader extends SystemMessage {
    public DateHeader(String date, long createdAt, boolean unreadBar) {
        super(date, createdAt, unreadBar);
    }
}
