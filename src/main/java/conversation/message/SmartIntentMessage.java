/*
 * A user message that carries a list of intent strings under the smart-intent message kind.
 */
package conversation.message;

import java.util.ArrayList;
import java.util.List;

public class SmartIntentMessage extends UserMessage {

    public List<String> intents;

    public SmartIntentMessage(List<String> intents, String messageDirection, long timestamp,
                              ConversationContext conversation) {
        super("", messageDirection, timestamp, conversation, MessageKind.USER_SMART_INTENT);
        this.intents = intents;
    }

    private SmartIntentMessage(SmartIntentMessage other) {
        super(other);
        // The copy gets a new ArrayList of the same intents, so a null list fails here, while
        // copyFrom shares the other message's list reference.
        this.intents = new ArrayList<>(other.intents);
    }

    @Override
    public SmartIntentMessage copy() {
        return new SmartIntentMessage(this);
    }

    @Override
    public void copyFrom(Message other) {
        super.copyFrom(other);
        if (other instanceof SmartIntentMessage) {
            intents = ((SmartIntentMessage) other).intents;
        }
    }

}
