/*
 * A message carrying whether the user accepted; it starts read and not mock, with no state, refers
 * or type. Subclasses build the request and send it, and fetch posts the params as an HttpBody
 * through whatever request buildRequest returns.
 */
package conversation.message;

import java.util.Map;

import account.ParamsSource;
import http.HttpBody;
import http.HttpResponse;
import issue.ConversationTarget;
import network.Request;
import util.StringUtils;

/** The user's answer to whether the issue was resolved; sent to the issue's messages. */
public abstract class ConfirmationMessage extends BaseMessage {
    public final boolean accepted;
    /** Whether the service has the message. */
    public boolean sent;

    ConfirmationMessage(String id, String body, long timestamp, ConversationContext conversation, boolean accepted, MessageKind kind, int status) {
        super(id, body, timestamp, conversation, status, null, null, null, true, false, kind);
        this.accepted = accepted;
        // Sets sent from the id right away, so a message made without an id starts unsent.
        updateState();
    }

    protected ConfirmationMessage(ConfirmationMessage other) {
        super(other);
        this.accepted = other.accepted;
        this.sent = other.sent;
    }

    public abstract void send(ParamsSource source, ConversationTarget target);

    abstract Request buildRequest(String target);

    HttpResponse fetch(String target, Map<String, String> params) {
        return buildRequest(target).send(new HttpBody(params));
    }

    /**
     * For an issue id of 42 this gives "/issues/42/messages/".
     */
    String buildPath(ConversationTarget target) {
        return "/issues/" + target.getIssueId() + "/messages/";
    }

    /**
     * sent follows the id, not the status; a status change only recomputes it from the current id.
     */
    void setStatus(int status) {
        this.status = status;
        updateState();
    }

    void updateState() {
        // sent becomes true once id is non-empty by StringUtils' check.
        sent = !StringUtils.isEmpty(id);
    }

    public boolean isPreIssueMode() {
        return false;
    }
}
