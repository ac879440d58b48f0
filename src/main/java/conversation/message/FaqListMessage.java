/*
 * Holds a list of suggested FAQs and tracks which one the user picked and whether that pick has
 * been reported as read. selectFaq records only the first publish id, saves the message, and calls
 * sendFaqRead if the message is still unread. sendFaqRead posts the read event, then marks the
 * message read and saves it again. read and faqPublishId persist through the message store, so the
 * constructors that don't take them start unread with an empty publish id.
 */
package conversation.message;

import util.Copyable;
import util.Lists;
import util.StringUtils;
import network.PathRequest;
import network.AuthRequest;
import network.RetryRequest;
import network.ResponseRequest;
import network.RequestParams;
import network.Request;
import network.HttpRequest;
import errors.ApiException;
import errors.ErrorCode;
import account.ParamsSource;
import http.HttpBody;
import issue.ConversationTarget;
import java.util.List;
import java.util.Map;

public class FaqListMessage extends FaqBaseMessage {
    public List<FaqItem> faqs;
    public final String title;
    public boolean read;
    public String faqPublishId;

    /**
     * Copies of an item share the same three immutable strings, so copy just rebuilds the holder.
     */
    public static final class FaqItem implements Copyable<FaqItem> {
        public final String faqId;
        public final String question;
        public final String answer;

        public FaqItem(String faqId, String question, String answer) {
            this.faqId = faqId;
            this.question = question;
            this.answer = answer;
        }

        private FaqItem(FaqItem other) {
            this.faqId = other.faqId;
            this.question = other.question;
            this.answer = other.answer;
        }

        @Override
        public FaqItem copy() {
            return new FaqItem(this);
        }
    }

    public FaqListMessage(String id, String body, String messageDirection, long timestamp, ConversationContext conversation,
                          List<FaqItem> faqs, String title) {
        super(id, body, messageDirection, timestamp, conversation, MessageKind.FAQ_LIST);
        read = false;
        faqPublishId = "";

        this.faqs = faqs;
        this.title = title;
    }

    /**
     * Package-private so subclasses can pass their own MessageKind; it starts unread, like the
     * first public constructor.
     */
    FaqListMessage(String id, String body, String messageDirection, long timestamp, ConversationContext conversation,
                          List<FaqItem> faqs, String title, MessageKind kind) {
        super(id, body, messageDirection, timestamp, conversation, kind);
        read = false;
        faqPublishId = "";

        this.faqs = faqs;
        this.title = title;
    }

    public FaqListMessage(String id, String body, String messageDirection, long timestamp, ConversationContext conversation,
                          List<FaqItem> faqs, String title, boolean read, String faqPublishId) {
        super(id, body, messageDirection, timestamp, conversation, MessageKind.FAQ_LIST);
        this.faqs = faqs;
        this.read = read;
        this.faqPublishId = faqPublishId;
        this.title = title;
    }

    protected FaqListMessage(FaqListMessage other) {
        super(other);
        // faqs passes through Lists.copy, while copyFrom below takes the other message's list
        // reference.
        this.faqs = Lists.copy(other.faqs);
        this.read = other.read;
        this.faqPublishId = other.faqPublishId;
        this.title = other.title;
    }

    private void markRead() {
        read = true;
        appContext.getMessageStore().save(this);
    }

    @Override
    public FaqListMessage copy() {
        return new FaqListMessage(this);
    }

    public void selectFaq(ConversationTarget target, ParamsSource source, String id, String faqPublishId) {
        // Once a publish id is stored, later selections are ignored entirely, including the read
        // report; if none is stored, the first selection is kept and saved before any network
        // call.
        if(!StringUtils.isEmpty(this.faqPublishId)) {
            return;
        }

        if (StringUtils.isEmpty(this.faqPublishId)) {
            this.faqPublishId = faqPublishId;
            appContext.getMessageStore().save(this);
        }

        if (isUnread()) {
            sendFaqRead(target, source);
        }
    }

    public boolean isUnread() {
        return !read;
    }

    public void sendFaqRead(ConversationTarget target, ParamsSource source) {
        // Nothing is sent until a FAQ has been selected; without a publish id the call returns and
        // read stays false.
        if (StringUtils.isEmpty(faqPublishId)) {
            return;
        }
        final String target_url = "/faqs_suggestion_read/";
        Map<String, String> params = RequestParams.create(source);
        // The conversation target is identified by its pre-issue id or by its issue id, never
        // both.
        if (target.isPreIssue()) {
            params.put("preissue_id", target.getPreIssueId());
        } else {
            params.put("issue_id", target.getIssueId());
        }
        params.put("message_id", id);
        params.put("faq_publish_id", faqPublishId);

        Request request = new PathRequest(target_url, conversation, appContext);
        request = new AuthRequest(request, appContext, getSessionToken(), target_url, id);
        request = new RetryRequest(request, appContext);
        request = new ResponseRequest(request);
        request = new HttpRequest(request);
        try {
            request.send(new HttpBody(params));
            // The read flag is set and saved only after the request succeeds, so a retriable
            // failure leaves the message unread and a later call can send again.
            markRead();
        } catch (ApiException e) {
            // A non-retriable failure still counts as read so it is not sent again
            if (e.errorCode == ErrorCode.NON_RETRIABLE) {
                markRead();
            } else throw e;
        }
    }

    @Override
    public void copyFrom(final Message other) {
        super.copyFrom(other);
        if (other instanceof FaqListMessage) {
            this.faqs = ((FaqListMessage) other).faqs;
        }
    }

}
