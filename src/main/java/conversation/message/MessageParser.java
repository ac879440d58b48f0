/*
 * Parses the service's JSON text into a message; only the "ncr" type is handled, and it becomes a
 * ConfirmationRejectedMessage.
 */
package conversation.message;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a message as the service returns it: {"id", "body", "type", "status", "created_at"}. */
public class MessageParser {
    public Message parse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String type = object.getString("type");
            if ("ncr".equals(type)) {
                // The id must be present, while a missing body, created_at or status takes
                // org.json's opt defaults.
                return new ConfirmationRejectedMessage(object.getString("id"), object.optString("body"),
                        object.optLong("created_at"), null, object.optInt("status"));
            }
            throw new IllegalArgumentException("Unknown message type " + type);
        } catch (JSONException e) {
            // Malformed JSON, or a missing id or type, ends here as one exception type.
            throw new IllegalArgumentException("Not a message: " + json, e);
        }
    }
}
