/*
 * The send state of a message: SENDING, SENT or UNSENT.
 */
package messages;

public enum DeliveryStatus {
    SENDING,
    SENT,
    UNSENT
}
