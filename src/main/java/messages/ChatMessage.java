package messages;

import app.AppContext;
import dispatch.TaskDispatcher;

/** A row of the support chat: a message from the user or an agent, or a header the list puts between them. */
public class ChatMessage {
    public Long id;
    public MessageType type;
    public boolean flagged;
    public String receiptText;
    public Sender sender = new Sender(null);
    protected String body;
    protected long createdAt;
    private final MessageFlags flags = new MessageFlags(true, false);
    protected TaskDispatcher dispatcher;
    protected AppContext context;

    public ChatMessage(Long id, MessageType type, String body, long createdAt) {
        this.id = id;
        this.type = type;
        this.body = body;
        this.createdAt = createdAt;
    }

    public long timestamp() {
        return createdAt;
    }

    public String text() {
        return body;
    }

    public boolean isVisible() {
        return true;
    }

    public MessageFlags flags() {
        return flags;
    }

    public void attach(TaskDispatcher dispatcher, AppContext context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    /** Who wrote a message. */
    public static class Sender {
        public final String id;

        public Sender(String id) {
            this.id = id;
        }
    }
}
