package conversation;

/** Whether the other side has read a message. */
public enum ReceiptState {
    UNKNOWN,
    READ,
    REJECTED
}
