// Stand-in for the support SDK's own screens (its FAQ search and conversation screens: outside code, not served
// here), under the package of the SDK's chat parts that the tree holds. It only joins the tree's support parts:
// the question's FAQ suggestions (the FAQs that the service gives, searched for the question's words of 3 letters
// or more) are shown by app.chat.SearchResultsFragment; "Contact us" files the question as an issue and opens the conversation,
// whose rows chat.MessageList orders and this screen shows as its MessageListView; the bot's FAQ suggestion
// (conversation.message.FaqListWithOptionInputMessage) sends a FAQ read, and its "No" a rejected confirmation
// (ConfirmationRejectedMessage), over core.AppContext to the service. The device id and the SDK's preferences
// are kept in its stores (CoreProvider's storage, app.support.DeviceIdStore, core.Preferences). The service's
// address is the global preference pref_key_support_base_url_override (the start command sets it).
package chat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import account.ParamsSource;
import ae.SuggestionItem;
import app.chat.SearchResultsFragment;
import app.support.DeviceIdStore;
import common.CoreProvider;
import conversation.message.ConfirmationRejectedMessage;
import conversation.message.ConversationContext;
import conversation.message.FaqListMessage.FaqItem;
import conversation.message.FaqListWithOptionInputMessage;
import core.Preferences;
import db.KeyValueDbConfig;
import db.KeyValueDbHelper;
import http.HttpBody;
import input.OptionInput.OptionItem;
import issue.ConversationTarget;
import kvstore.DbKeyValueStore;
import messages.ChatMessage;
import messages.DeliveryStatus;
import messages.MessageType;
import meta.MessageMeta;
import network.HttpRequest;
import network.PathRequest;
import network.ResponseRequest;
import platform.TaskDispatcher;
import storage.ActionHandler;
import ze.TextNormalizer;

public class SupportActivity extends FragmentActivity implements MessageListView {
    private final ActionHandler storage = CoreProvider.get().getKeyValueStorage();
    private core.AppContext appContext;
    private ParamsSource user;
    private final List<JSONObject> faqs = new ArrayList<>();
    private final ArrayList<SuggestionItem> results = new ArrayList<>();
    private EditText question;
    private FrameLayout content;
    private TextView answer;
    private MessageList messageList;
    private LinearLayout rows;
    private TextView readIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (storage.getString("key_support_device_id") == null) {
            storage.putString("key_support_device_id", UUID.randomUUID().toString());
        }
        DeviceIdStore deviceIds = new DeviceIdStore();
        deviceIds.loadDeviceId(null);
        deviceIds.saveDeviceId();
        String deviceId = storage.getString("key_support_device_id");
        user = () -> deviceId;
        appContext = new core.AppContext(getSharedPreferences("flipboard_settings", 0).getString("pref_key_support_base_url_override", null),
                "flipboard-android", new Preferences(new DbKeyValueStore(new KeyValueDbHelper(this, new KeyValueDbConfig()))));
        try {
            JSONArray list = new JSONObject(post("/faqs/", new HashMap<>()).body).getJSONArray("faqs");
            for (int i = 0; i < list.length(); i++) faqs.add(list.getJSONObject(i));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        question = new EditText(this);
        question.setHint("Ask a question");
        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(v -> search());
        answer = new TextView(this);
        content = new FrameLayout(this);
        content.setId(View.generateViewId());
        root.addView(question);
        root.addView(search);
        root.addView(answer);
        root.addView(content);
        setContentView(root);
    }

    private http.HttpResponse post(String path, Map<String, String> params) {
        return new HttpRequest(new ResponseRequest(new PathRequest(path, null, appContext))).send(new HttpBody(params));
    }

    /** The FAQs that hold any of the question's words of 3 letters or more (those its results highlight), those with the most first. */
    private void search() {
        List<String> terms = Arrays.asList(TextNormalizer.normalize(question.getText().toString()).toLowerCase().split("[^\\p{L}\\p{N}]+"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject faq : faqs) if (hits(faq, terms) > 0) found.add(faq);
        found.sort((a, b) -> hits(b, terms) - hits(a, terms));
        results.clear();
        for (JSONObject faq : found) {
            results.add(new SuggestionItem(faq.optString("id"), faq.optString("question"), terms,
                    new ArrayList<>(Arrays.asList(faq.optString("section")))));
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("search_fragment_results", results);
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), SearchResultsFragment.newInstance(args, new ee.SearchResultsListener() {
                    @Override
                    public void onSuggestionClicked(String suggestionId, ArrayList suggestionIds) {
                        answer.setText(faq(suggestionId).optString("answer"));
                    }

                    @Override
                    public void onNewConversation() {
                        startConversation();
                    }
                })).commitNow();
    }

    private int hits(JSONObject faq, List<String> terms) {
        List<String> words = Arrays.asList(TextNormalizer.normalize(faq.optString("question")).toLowerCase().split("[^\\p{L}\\p{N}]+"));
        int hits = 0;
        for (String term : terms) if (term.length() >= 3 && words.contains(term)) hits++;
        return hits;
    }

    private JSONObject faq(String id) {
        for (JSONObject faq : faqs) if (faq.optString("id").equals(id)) return faq;
        return null;
    }

    /** Files the question as an issue; the bot answers with the FAQs found, and asks whether they solved it. */
    private void startConversation() {
        long sent = System.currentTimeMillis();
        Map<String, String> params = network.RequestParams.create(user);
        params.put("body", question.getText().toString());
        ConversationTarget target;
        ConversationContext conversation;
        try {
            JSONObject issue = new JSONObject(post("/issues/", params).body);
            target = new ConversationTarget(issue.getString("id"), null);
            conversation = new ConversationContext(issue.getString("token"), (source, code) -> answer.setText(code.name()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        List<FaqItem> items = new ArrayList<>();
        for (SuggestionItem result : results) items.add(new FaqItem(result.id, result.text, faq(result.id).optString("answer")));
        FaqListWithOptionInputMessage bot = new FaqListWithOptionInputMessage("faqs-" + target.getIssueId(),
                "These answers may help", "in", System.currentTimeMillis(), conversation, items, "Suggested answers",
                "Did they solve it?", false, "", "", Arrays.asList(new OptionItem("Yes", "yes"), new OptionItem("No", "no")));
        bot.onLoaded(new TaskDispatcher(), appContext);

        getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(content.getId())).commitNow();
        LinearLayout conversationView = new LinearLayout(this);
        conversationView.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        readIndicator = new TextView(this);
        readIndicator.setText("Read");
        readIndicator.setVisibility(View.GONE);
        conversationView.addView(rows);
        conversationView.addView(readIndicator);
        for (FaqItem item : bot.faqs) {
            conversationView.addView(button(item.question, v -> {
                bot.selectFaq(target, user, item.faqId, faq(item.faqId).optString("publish_id"));
                answer.setText(item.answer);
            }));
        }
        conversationView.addView(text(bot.optionInput.label));
        for (OptionItem option : bot.optionInput.options) {
            conversationView.addView(button(option.title, v -> {
                if (!"no".equals(option.value)) {
                    finish();
                    return;
                }
                ConfirmationRejectedMessage rejected = new ConfirmationRejectedMessage("", option.title, System.currentTimeMillis(), conversation, 1);
                rejected.onLoaded(new TaskDispatcher(), appContext);
                rejected.send(user, target);
                messageList.appendNewMessages(Arrays.asList(new messages.UserMessage(1L, MessageType.USER_RESP_FOR_OPTION_INPUT,
                        rejected.body, rejected.timestamp, DeliveryStatus.SENT)));
            }));
        }
        content.addView(conversationView);

        messageList = new MessageList(new app.AppContext(storage), new dispatch.TaskDispatcher(storage));
        List<ChatMessage> messages = Arrays.asList(
                new messages.UserMessage(1L, MessageType.USER_TEXT, params.get("body"), sent, DeliveryStatus.SENT),
                new ChatMessage(1L, MessageType.ADMIN_TEXT, bot.body, bot.timestamp));
        // the messages of the one issue are one conversation: one id, one MessageMeta (the list's date rows go by it)
        MessageMeta meta = new MessageMeta();
        meta.id = 1L;
        meta.position = 0;
        meta.timestamp = messages.get(0).timestamp();
        messageList.loadMessages(Arrays.asList(meta), messages, false, this);
        onDataSetChanged();
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        return view;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    @Override
    public void hideReadIndicator() {
        readIndicator.setVisibility(View.GONE);
    }

    @Override
    public void showReadIndicator() {
        readIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadComplete() {
        onDataSetChanged();
    }

    @Override
    public void onItemsChanged(int start, int count) {
        onDataSetChanged();
    }

    @Override
    public void onItemsInserted(int start, int count) {
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        rows.removeAllViews();
        for (ChatMessage message : messageList.getMessages()) rows.addView(text(message.text()));
    }
}
