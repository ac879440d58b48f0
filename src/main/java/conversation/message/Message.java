package conversation.message;

import core.AppContext;
import platform.TaskDispatcher;
import util.Copyable;

/** A message of a support conversation. */
public abstract class Message implements Copyable<Message> {
    public String id;
    public String body;
    public final long timestamp;
    public int status;
    public final MessageKind kind;
    protected final ConversationContext conversation;
    protected AppContext appContext;

    Message(String id, String body, long timestamp, ConversationContext conversation, int status, MessageKind kind) {
        this.id = id;
        this.body = body;
        this.timestamp = timestamp;
        this.conversation = conversation;
        this.status = status;
        this.kind = kind;
    }

    protected Message(Message other) {
        this(other.id, other.body, other.timestamp, other.conversation, other.status, other.kind);
        this.appContext = other.appContext;
    }

    /** Takes what the server's copy of this message says. */
    public void copyFrom(Message other) {
        this.body = other.body;
    }

    /** The message is loaded into a conversation: from now on it reaches the service through [appContext]. */
    public void onLoaded(TaskDispatcher dispatcher, AppContext appContext) {
        this.appContext = appContext;
    }

    protected String getSessionToken() {
        return conversation.getSessionToken();
    }
}
