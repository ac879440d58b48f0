package meta;

import conversation.ReceiptState;

/** What the list knows of a message beside the message: its place, its sender's name, its receipt. */
public class MessageMeta {
    public long id;
    public Integer position;
    public long timestamp;
    public boolean hidden;
    public boolean nameHidden;
    public String senderName;
    public ReceiptState receiptState = ReceiptState.UNKNOWN;
}
