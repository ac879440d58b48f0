package messages;

/** Where a message stands in its group of messages: whether it starts the group, whether one follows it in the group. */
public class MessageFlags {
    private boolean groupStart;
    private boolean continued;

    public MessageFlags(boolean groupStart, boolean continued) {
        this.groupStart = groupStart;
        this.continued = continued;
    }

    public boolean isGroupStart() {
        return groupStart;
    }

    public boolean isContinued() {
        return continued;
    }

    public void update(MessageFlags other) {
        this.groupStart = other.groupStart;
        this.continued = other.continued;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MessageFlags && ((MessageFlags) other).groupStart == groupStart && ((MessageFlags) other).continued == continued;
    }

    @Override
    public int hashCode() {
        return (groupStart ? 2 : 0) + (continued ? 1 : 0);
    }
}
