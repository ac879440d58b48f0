/*
 * Extends the FAQ list with a pill-style option input and remembers, per message, the ids of FAQs
 * the user selected. onLoaded restores that id list from preferences under a key built from the
 * message id. selectFaq appends to the list and writes it back before the parent selection logic
 * runs, so onLoaded must have run before selectFaq.
 */
package conversation.message;

import account.ParamsSource;
import core.AppContext;
import issue.ConversationTarget;
import platform.TaskDispatcher;
import java.util.ArrayList;
import java.util.List;
import input.OptionInput;
import input.OptionInput.OptionInputStyle;
import input.OptionInput.OptionItem;

public class FaqListWithOptionInputMessage extends FaqListMessage {
    public OptionInput optionInput;

    /**
     * Null until loadReadFaqs runs; the copy constructor gives a copy its own list when one
     * exists.
     */
    private ArrayList<String> readFaqIds;

    public FaqListWithOptionInputMessage(String id, String body, String messageDirection, long timestamp,
                                         ConversationContext conversation, List<FaqItem> faqs, String title,
                                         String label, boolean optional, String hint, String allowUnsetLabel,
                                         List<OptionItem> options) {
        super(id, body, messageDirection, timestamp, conversation, faqs, title, MessageKind.FAQ_LIST_WITH_OPTION_INPUT);
        optionInput = new OptionInput(label, optional, hint, allowUnsetLabel, options, OptionInputStyle.PILL);
    }

    public FaqListWithOptionInputMessage(String id, String body, String messageDirection, long timestamp,
                                         ConversationContext conversation, List<FaqItem> faqs, String title,
                                         String label, boolean optional, String hint, String allowUnsetLabel,
                                         List<OptionItem> options, boolean read, String faqPublishId) {
        // The kind-taking parent constructor starts unread with no publish id, so the stored
        // values are applied afterwards.
        super(id, body, messageDirection, timestamp, conversation, faqs, title, MessageKind.FAQ_LIST_WITH_OPTION_INPUT);
        optionInput = new OptionInput(label, optional, hint, allowUnsetLabel, options, OptionInputStyle.PILL);
        this.read = read;
        this.faqPublishId = faqPublishId;
    }

    private FaqListWithOptionInputMessage(FaqListWithOptionInputMessage other) {
        super(other);
        optionInput = other.optionInput.copy();
        readFaqIds = other.readFaqIds == null ? null : new ArrayList<>(other.readFaqIds);
    }

    // Restores the ids of FAQs already read for this message from preferences
    private void loadReadFaqs() {
        if (readFaqIds == null) {
            readFaqIds = new ArrayList<>();

            Object obj = appContext.getPreferences().read(
                    "read_faq_" + id);
            // Any stored value that is not an ArrayList leaves the fresh empty list in place.
            if (obj instanceof ArrayList) {
                readFaqIds = (ArrayList<String>) obj;
            }
        }
    }

    @Override
    public void selectFaq(ConversationTarget target, ParamsSource source, String id, String faqPublishId) {
        // The list is capped: with 9 ids stored, the next selection makes 10, and later ones are
        // neither added nor written, though the parent selection still runs. The parameter id is
        // the FAQ id, while the key uses this.id, the message id.
        if (this.readFaqIds.size() < 10) {
            this.readFaqIds.add(id);
            appContext.getPreferences().write("read_faq_"
                    + this.id, readFaqIds);
        }
        super.selectFaq(target, source, id, faqPublishId);
    }

    @Override
    public FaqListWithOptionInputMessage copy() {
        return new FaqListWithOptionInputMessage(this);
    }

    @Override
    public void copyFrom(Message other) {
        super.copyFrom(other);
        if (other instanceof FaqListWithOptionInputMessage) {
            this.optionInput = ((FaqListWithOptionInputMessage)other).optionInput;
        }
    }


    @Override
    public void onLoaded(TaskDispatcher dispatcher, AppContext appContext) {
        super.onLoaded(dispatcher, appContext);
        loadReadFaqs();
    }
}
