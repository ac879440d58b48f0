/*
 * Holds messages in memory by id, passing each through copy() both on save and on read, under the
 * store's lock.
 */
package conversation.message;

import java.util.LinkedHashMap;
import java.util.Map;

/** The messages of the conversations, kept by id. */
public class MessageStore {
    private final Map<String, Message> messages = new LinkedHashMap<>();

    public synchronized void save(Message message) {
        // Saving an id that is already stored replaces the earlier message.
        messages.put(message.id, message.copy());
    }

    public synchronized Message get(String id) {
        Message message = messages.get(id);
        return message == null ? null : message.copy();
    }
}
