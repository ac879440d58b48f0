/*
 * Shows the comment thread for one feed item and lets the user post a reply to it or to one
 * comment in it. createIntentWithFilter puts the item in FeedItemCache and sends only ids and
 * flags as extras. onCreate turns those back into a section and item, or finishes at once if
 * either can't be found, then wires the input bar, the comments view, the tablet bottom sheet and
 * a view usage event. submitComment posts through the flap client on an io thread and handles
 * success, toxic-comment, email-confirmation and relogin results on the main thread. A typed draft
 * outlives recreation through the static comment cache in CommentsView: it is written in
 * onSaveInstanceState and restored in onResume only for the same item.
 */
package flipboard.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import util.DisplayUtils;
import util.MathUtils;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jakewharton.rxbinding4.widget.RxTextView;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.Section;
import flipboard.service.AdTracker;
import flipboard.service.FeedItemCache;
import flipboard.service.UrlUtils;
import flipboard.service.ConfigSettings;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.FeedItemTextBuilder;
import flipboard.service.PrivacyToggler;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.IntentFactory;

import events.EditionChangedEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import login.LoginResult;

import app.usage.UsageTracker2;

import app.ui.LoginUtil;
import ui.ShareTextHelper;
import app.ui.SocialActions;
import app.ui.UserCommsManager;

import app.R;

import comments.ReplyMode;
import comments.ReplyState;

import compose.ComposeLauncher;

import util.StringUtils;

public final class CommentsActivity extends BaseActivity {
    Section section;
    FeedItem feedItem;
    FeedItem primaryItem;
    ConfigService configService;
    CommentsView commentsView;

    View commentBar;
    FLMentionEditText commentInput;
    FloatingActionButton sendButton;
    int inputPadding;

    /**
     * Created in onCreate around commentInput and shared with commentsView; submitComment reads
     * the reply target, mode and comment from it, and onSaveInstanceState stores its reply item
     * with the draft.
     */
    private ReplyState replyState;
    /**
     * Read from the "flipboard_filter" extra; when non-null it is added to both the view event and
     * the comment event.
     */
    private UsageEvent.Filter filterType = null;
    /**
     * Set when the activity object is constructed, before onCreate; when true the input is
     * disabled, the comment bar and send button are hidden and the show_keyboard extra is ignored.
     */
    private final boolean readOnly = FlipboardManager.getInstance().getUser().isReadOnly();

    /**
     * Needs configService and primaryItem already set, so onCreate calls it only after choosing
     * them. It hides the keyboard, drops mentions and clears the text.
     */
    private void resetInput() {
        DisplayUtils.hideSoftKeyboard(this);
        commentInput.resetMentions();
        Editable text = commentInput.getText();
        if (text != null) {
            text.clear();
        }

        // With default share text on, the box is refilled rather than left empty and the cursor
        // goes to the end, e.g. a 12-character default text gives selection 12.
        if (configService.defaultShareTextEnabled) {
            String defaultShareText = ShareTextHelper.getDefaultShareText(primaryItem);
            commentInput.setText(defaultShareText);
            commentInput.setSelection(defaultShareText.length());
        }
    }

    public static Intent createIntent(Context context, Section section, FeedItem item, String nav_from, boolean showKeyboard) {
        // Same as createIntentWithFilter with no filter, so the view event gets no filter field.
        return createIntentWithFilter(context, section, item, nav_from, showKeyboard, null);
    }

    public static Intent createIntentWithFilter(Context context, Section section, FeedItem item, String nav_from,
        boolean showKeyboard, UsageEvent.Filter filter) {
        // The extras carry only the section remote id and item id string, and onCreate looks the
        // item up again by those; the keys written here must match the ones onCreate reads.
        FeedItemCache.putItem(section, item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", nav_from);
        intent.putExtra("flipboard_filter", filter);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    @Override
    public String getScreenName() {
        return "social_card";
    }

    @Override
    public void finish() {
        super.finish();

        // On tablets the exit animation is replaced by none (0, 0).
        if (FlipboardManager.getInstance().isTabletLayout()) {
            this.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 26 the keyboard starts hidden and the window resizes around it; the
        // show_keyboard branch at the end of onCreate switches the mode to visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        setModal(false);
        setContentView(R.layout.activity_comments);
        ViewStub stub = (ViewStub) findViewById(R.id.comments_stub);
        // Tablets get the peek drawer layout, phones the no-peek one; the choice has to be made
        // before inflate.
        stub.setLayoutResource(FlipboardManager.getInstance().isTabletLayout() ? R.layout.social_drawer_peek : R.layout.social_drawer_no_peek);
        stub.inflate();

        if (!FlipboardManager.getInstance().isTabletLayout()) {
            // On phones a touch outside the window does not close the activity.
            setFinishOnTouchOutside(false);
        }

        commentBar = findViewById(R.id.comment_bar);
        commentInput = (FLMentionEditText) findViewById(R.id.comment_input);
        commentInput.setEnabled(!readOnly);

        sendButton = (FloatingActionButton) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment(false);
            }
        });
        inputPadding = getResources().getDimensionPixelSize(R.dimen.comment_input_padding);
        applyOrientation();

        Intent intent = getIntent();
        String sectionID = intent.getStringExtra("sid");
        // A section the user doesn't have yet is built as a placeholder with service "flipboard"
        // and added to the user, so the item lookup below has a section to search.
        if (sectionID != null) {
            section = flipboardManager.getUser().getSectionById(sectionID);
            if (section == null) {
                section = new Section(sectionID, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getUser().addSection(section);
            }
        }

        String userid = intent.getStringExtra("from_user");
        // The "from_user" value fills the hint and is also passed to bindItem and, after a post,
        // to showComments.
        if (!TextUtils.isEmpty(userid)) {
            commentInput.setHint(String.format(getString(R.string.reply_author_hint), userid));
        }

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends; returning false for other actions leaves them to the
                // default handling.
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    submitComment(false);
                }
                return handled;
            }
        });

        String item_id = intent.getStringExtra("item_id_string");
        if (item_id != null && section != null) {
            feedItem = section.findItemById(item_id);
            feedItem = UrlUtils.resolveItem(feedItem);
        }
        // Either lookup can fail: a missing extra, or an id the section can't resolve. Everything
        // below dereferences both, so the activity finishes and returns.
        if (feedItem == null || section == null) {
            finish();
            return;
        }

        primaryItem = feedItem.getPrimaryItem();
        // Items with social context or Google Reader items post through their own service's
        // config; all others go through the "flipboard" config. submitComment uses its id to find
        // the account.
        if (feedItem.hasSocialContext() || feedItem.isGoogleReaderItem()) {
            configService = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
        }
        else {
            configService = FlipboardManager.getInstance().getConfigService("flipboard");
        }

        // No reply box when the item forbids replies or the user is read-only. Otherwise
        // resetInput may prefill the default share text.
        if (!primaryItem.canReply || readOnly) {
            commentBar.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
        else {
            commentBar.setVisibility(View.VISIBLE);
            resetInput();
        }
        commentInput.init(this, primaryItem.getService(), replyState);

        boolean showPreview = intent.getBooleanExtra("show_preview", false);

        final BottomSheetLayout bottomSheetLayout;
        if (FlipboardManager.getInstance().isTabletLayout()) {
            bottomSheetLayout = (BottomSheetLayout) findViewById(R.id.drawer_stub);
        }
        else {
            bottomSheetLayout = null;
        }

        // On tablets the view is inflated with the sheet as parent only for layout params (attach
        // false) and handed to showWithSheetView later; on phones it already exists from the
        // inflated stub.
        commentsView = (CommentsView) (FlipboardManager.getInstance().isTabletLayout() ? getLayoutInflater().inflate(R.layout.social_drawer_no_peek, bottomSheetLayout, false) : findViewById(R.id.comments_view));

        replyState = new ReplyState(commentInput);
        commentsView.bindItem(section, feedItem, userid, replyState, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentFactory.openFeedItem(CommentsActivity.this, feedItem, "social_card");
            }
        });

        if (bottomSheetLayout != null) {
            // The sheet peeks two thirds of the way down the screen, e.g. 1920 px high gives a
            // translation of 1280.
            bottomSheetLayout.setPeekSheetTranslation(DisplayUtils.getScreenHeight() * 2 / 3);
            bottomSheetLayout.setShouldDimContentView(true);
            // Starts transparent; the transformer below fades it in as the sheet is dragged open.
            sendButton.setAlpha(0f);
            // Posted, so the sheet is shown on a later main-thread pass rather than inside
            // onCreate.
            bottomSheetLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetLayout.showWithSheetView(commentsView, new BaseViewTransformer() {
                        @Override
                        public void transformView(float peekedSheetTranslation, float stableSheetTranslation, float expandedSheetTranslation, BottomSheetLayout bsl, View peekedSheet) {
                            if (commentBar.getVisibility() == View.GONE) {
                                return;
                            }
                            // position is the fraction of the full expansion, clamped to 0..1.
                            // With a 120 px bar and position 0.25 the bar sits 90 px down and the
                            // button alpha is 0.25; fully expanded gives offset 0 and alpha 1.
                            // When the bar is GONE nothing is moved.
                            float position = MathUtils.clamp(peekedSheetTranslation / expandedSheetTranslation, 0, 1);
                            commentBar.setTranslationY(commentBar.getHeight() - commentBar.getHeight() * position);
                            sendButton.setAlpha(position);
                        }
                    });
                }
            });
            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State sheetPosition) {
                    // Hiding the sheet closes the activity; the listener removes itself so this
                    // runs only once.
                    if (sheetPosition == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheetLayout.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        String nav_from = getIntent().getStringExtra("flipboard_nav_from");
        // The same filter is kept in filterType for the comment event logged after a successful
        // post.
        filterType = (UsageEvent.Filter) getIntent().getSerializableExtra("flipboard_filter");
        UsageEvent event = UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null);
        event.set(UsageEvent.CommonEventData.nav_from, nav_from);
        if (filterType != null) {
            event.set(UsageEvent.CommonEventData.filter, filterType);
        }
        event.submit(true);

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is checked each time the box gains it. Guests get a login prompt and
                // members outside a community section get a join dialog; in both cases focus and
                // keyboard are taken away so typing can't start.
                if (hasFocus) {
                    User2 user = FlipboardManager.getInstance().getUser();
                    Account account = user.getAccount("flipboard");
                    if (account != null) {
                        account.getUserService();
                    }

                    if (user.isGuest()) {
                        PrivacyToggler.INSTANCE.showLoginPrompt(CommentsActivity.this, "comment");
                        commentInput.clearFocus();
                        DisplayUtils.hideSoftKeyboard(CommentsActivity.this);
                    }
                    else if (section.isCommunity() && !section.getMeta().isMember()) {
                        ComposeLauncher.INSTANCE.showJoinDialog(CommentsActivity.this, section, "social_card");
                        commentInput.clearFocus();
                        DisplayUtils.hideSoftKeyboard(CommentsActivity.this);
                    }
                }
            }
        });

        final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        // Text changes become an empty flag, and distinctUntilChanged lets only empty/non-empty
        // switches through, so typing more letters doesn't restart the animation. The lifecycle
        // binding ends the subscription with the activity.
        RxTextView.textChanges(commentInput)
            .map(new Function<CharSequence, Boolean>() {
                @Override
                public Boolean apply(CharSequence input) {
                    return TextUtils.isEmpty(input);
                }
            })
            .distinctUntilChanged()
            .compose(getLifecycleProvider().<Boolean>bindToLifecycle())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean hidden) {
                    // Hiding shrinks the button over 100 ms, then makes it invisible and sets its
                    // scale back to 1.
                    if (hidden) {
                        ViewCompat.animate(sendButton)
                            .scaleX(0f)
                            .scaleY(0f)
                            .setDuration(100L)
                            .setInterpolator(accelerateInterpolator)
                            .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(View view) {
                                    sendButton.setVisibility(View.INVISIBLE);
                                    sendButton.setScaleX(1f);
                                    sendButton.setScaleY(1f);
                                }
                            })
                            .start();
                    }
                    else {
                        // Showing first cancels a running hide animation and starts from scale 0.
                        // setListener(null) below clears the hide listener, which would otherwise
                        // make the button invisible when the grow animation ends.
                        ViewCompat.animate(sendButton).cancel();
                        sendButton.setScaleX(0f);
                        sendButton.setScaleY(0f);
                        sendButton.setVisibility(View.VISIBLE);
                        ViewCompat.animate(sendButton)
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(100L)
                            .setInterpolator(accelerateInterpolator)
                            .setListener(null)
                            .start();
                    }
                }
            });

        // Opening with the keyboard is skipped for read-only users, whose input is disabled.
        if (intent.getBooleanExtra("show_keyboard", false) && !readOnly) {
            commentInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommentsView.CommentInput commentInput = CommentsView.getCommentCache();
        // The cache is static, so it is used only when it belongs to this same item; both the text
        // and the reply target are restored.
        if (commentInput != null && commentInput.getItem().equals(feedItem)) {
            this.commentInput.setText(commentInput.getText());
            replyState.setReplyItem(commentInput.getReplyItem());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-empty stripped draft is cached with the item and reply target; an empty one clears
        // the cache so a stale draft isn't restored later.
        String cachedComment = commentInput.getStrippedText();
        CommentsView.getCommentCache();
        if (!StringUtils.isEmpty(cachedComment)) {
            CommentsView.setCommentCache(new CommentsView.CommentInput(feedItem, cachedComment, replyState.getReplyItem()));
        }
        else {
            CommentsView.setCommentCache(null);
        }
    }

    @Override
    protected void applyOrientation() {
        // Tablets keep the base class orientation rule; phones follow the user's rotation setting.
        if (FlipboardManager.getInstance().isTabletLayout()) {
            super.applyOrientation();
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * retry is passed to postReply; it is true only when the user chooses to post anyway after a
     * toxic-comment warning.
     */
    public void submitComment(final boolean retry) {
        final Account account = flipboardManager.getUser().getAccount(configService.id);
        if (account == null) {
            // Without an account for this service, a Flipboard login that can be started is run
            // with request code 2421 and resends the comment after it succeeds. For other
            // services, or when login isn't possible, SocialActions logs in and a success only
            // swaps configService, so the user has to press send again.
            if ("flipboard".equals(configService.id) && LoginUtil.canLogin()) {
                AccountLoginActivity.startLogin(this, "social_card_view", new LoginTarget(null), false, false, false, false, true,
                        2421, new Function1<LoginResult, Unit>() {
                    @Override
                    public Unit invoke(final LoginResult loginResult) {
                        if (loginResult.isSuccessful()) {
                            submitComment(false);
                        }
                        return Unit.INSTANCE;
                    }
                });
            }
            else {
                SocialActions.login(this, configService, new SocialActions.LoginObserver() {
                    @Override
                    public void onLoginResult(boolean success, ConfigService configService) {
                        if (success) {
                            CommentsActivity.this.configService = configService;
                        }
                    }
                });
            }
        }
        else {
            final List mentions = commentInput.getMentions();
            final String commentText = commentInput.getStrippedText();
            // With no reply item chosen, the comment goes to the primary item.
            FeedItem replyItem = replyState.getReplyItem();
            if (replyItem == null) {
                replyItem = primaryItem;
            }
            Commentary comment = replyState.getReplyComment();
            String parentCommentId = null;
            // In reply-to-comment mode the parent id is the comment's own parent when it has one,
            // else the comment's id. Replying to c2 whose parent is c1 gives c1; replying to
            // top-level c1 also gives c1.
            if (replyState.getMode() == ReplyMode.REPLY_TO_COMMENT && comment != null) {
                parentCommentId = comment.parentCommentId != null ? comment.parentCommentId : comment.id;
            }
            // The request runs on an io thread and results come back on the main thread, where the
            // views and dialogs below are touched.
            FlipboardManager.getInstance().getFlapClient().getClient().postReply(replyItem.getFeedItemSocialId(), String.valueOf(commentText), mentions, parentCommentId, retry)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EditionChangedEvent<FlapObjectResult<Map<String, Object>>>() {

                    @Override
                    public void onError(Throwable e) {
                        String body;
                        String title;
                        // Only the title depends on login state; both cases use the same body
                        // text.
                        if (FlipboardManager.getInstance().getUser().isLoggedIn()) {
                            title = getString(R.string.comment_failed_title);
                            body = getString(R.string.comment_failed_message);
                        }
                        else {
                            title = getString(R.string.comment_failed_logged_out_title);
                            body = getString(R.string.comment_failed_message);
                        }

                        FeedItemTextBuilder.showErrorDialog(CommentsActivity.this, body, title, false);
                    }

                    @Override
                    public void onNext(FlapObjectResult<Map<String, Object>> result) {
                        // On success a comment event is logged with the mention count as
                        // tap_count, and the section remote id as method when the item is a
                        // section. An ad comment is tracked when the item has ad metrics, and the
                        // thread is reloaded.
                        if (result.success) {
                            UsageEvent event = UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService());
                            if (feedItem.isSection() && feedItem.section != null) {
                                event.set(UsageEvent.CommonEventData.method, feedItem.section.remoteid);
                            }
                            event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                            if (filterType != null) {
                                event.set(UsageEvent.CommonEventData.filter, filterType);
                            }
                            event.submit(true);

                            AdMetricValues adMetricValues = feedItem.getAdMetricValues();
                            if (adMetricValues != null) {
                                AdTracker.trackComment(adMetricValues.getComment(), feedItem.getFlintAd(), true, false);
                            }

                            commentsView.showComments(true, (getIntent().getStringExtra("from_user")));
                        }
                        else {
                            // A failed result with a payload is checked only for the "relogin"
                            // action, which opens the service login screen; error codes are looked
                            // at only when the payload is null.
                            if (result.result != null) {
                                Object action = result.result.get("action");
                                if ("relogin".equals(action)) {
                                    Intent intent1 = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                    intent1.putExtra("service", configService.getService());
                                    intent1.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                    startActivity(intent1);
                                }
                            } else if (result.errorcode == 1108) {
                                // resetInput below clears the box right after the request is sent,
                                // so on a toxic-comment rejection the text is put back for
                                // editing.
                                commentInput.setText(commentText);
                                // With the comms API disabled a local dialog is shown. "Post
                                // anyway" resends with retry true, "Edit" marks the exit event as
                                // accepted and returns to the text, and dismissal submits the exit
                                // event.
                                if (ConfigSettings.getInstance().getDisableUserCommsApi()) {
                                    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm);
                                    event.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                    event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                    commentInput.setText(commentText);

                                    AlertDialog toxicDialog = new MaterialAlertDialogBuilder(CommentsActivity.this)
                                            .setTitle(R.string.toxic_comment_title)
                                            .setMessage(Html.fromHtml(getString(R.string.toxic_comment_message, ConfigSettings.getInstance().getCommunityGuidelinesURLString())))
                                            .setNegativeButton(R.string.toxic_comment_post_anyway, (dialog, which) -> retrySubmit(dialog, which))
                                            .setPositiveButton(R.string.toxic_comment_edit, (dialog, which) -> onAcceptSuggestion(event, commentText, dialog, which))
                                            .setOnDismissListener((dialog) -> dismissEvent(event, dialog))
                                            .create();

                                    // The message view exists only after show(), so its links are
                                    // made clickable here; the enter event is logged once the
                                    // dialog is visible.
                                    toxicDialog.show();
                                    View tv = toxicDialog.findViewById(android.R.id.message);
                                    if (tv instanceof TextView) {
                                        ((TextView) tv).setMovementMethod(LinkMovementMethod.getInstance());
                                    }

                                    UsageEvent enter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm);
                                    enter.set(UsageEvent.CommonEventData.item_type, "toxic_warning_dialog");
                                    enter.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog);
                                    enter.submit();
                                    } else {
                                    // Otherwise UserCommsManager shows the warning and reports the
                                    // choice to onToxicResult.
                                    UserCommsManager.INSTANCE.showToxicWarning(CommentsActivity.this,
                                            (toxicCheckResultResult, num) -> onToxicResult(commentText, toxicCheckResultResult, num));
                                }
                            } else if (result.errorcode == 1109) {
                                // Error 1109 shows the confirm-email dialog using the account's
                                // user service email, and drops focus and keyboard.
                                UserService service = account.getUserService();
                                PrivacyToggler.INSTANCE.showConfirmEmailDialog(CommentsActivity.this, section.getRemoteId(), section.getTitle(), service.getEmail(), "comment", "social_card");
                                commentInput.clearFocus();
                                DisplayUtils.hideSoftKeyboard(CommentsActivity.this);
                            }
                        }
                    }

                    // An action of -1 moves the cursor to the end of the restored text and opens
                    // the keyboard; -2 resends with retry true; null or any other value does
                    // nothing.
                    private Unit onToxicResult(String commentText, String retryMessage, Integer action) {
                        if (action != null) {
                            if (action == -1) {
                                commentInput.setSelection(commentText.length());
                                DisplayUtils.showSoftKeyboard(CommentsActivity.this, commentInput, 0);
                            } else if (action == -2) {
                                submitComment(true);
                            }
                        }

                        return Unit.INSTANCE;
                    }

                    // The exit event is submitted once, when the dialog closes, so it includes the
                    // target set by the Edit button.
                    private static void dismissEvent(UsageEvent event, DialogInterface dialogInterface) {
                        event.submit();
                    }

                    // Records the accept target on the pending exit event and puts the cursor at
                    // the end of the restored text with the keyboard open.
                    private void onAcceptSuggestion(UsageEvent event, String retryMessage, DialogInterface dialog, int which) {
                        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept);
                        commentInput.setSelection(retryMessage.length());
                        DisplayUtils.showSoftKeyboard(CommentsActivity.this, commentInput, 0);
                    }

                    // Resends the same text with retry true; the text is read again from
                    // commentInput, which was refilled when the warning came in.
                    private void retrySubmit(DialogInterface dialog, int which) {
                        submitComment(true);
                    }

                });
            // Runs as soon as the request is subscribed, without waiting for the reply, so the box
            // is cleared even if the post later fails.
            resetInput();
        }
    }
}
