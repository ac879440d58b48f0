/*
 * Builds the bottom-sheet view for flipping a feed item into a magazine: a caption editor with
 * mentions, plus a magazine picker. A magazine can be chosen by tapping a tile or through a
 * MagazineRequest bus event, and both paths lead to onMagazineSelected. That method first uploads
 * a local image and swaps in the uploaded URL, then either creates an isDummyMagazine entry on the
 * server or flips straight into the chosen magazine. flipToMagazine records a usage event and
 * posts the item with its caption through shareToMagazine, and the sheet is dismissed through
 * DismissListener once the post or creation has started.
 */
package flipboard.gui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.AdTracker;
import flipboard.service.BusEvent;
import flipboard.service.FeedItemHandler;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineRequest;
import flipboard.service.Section;
import flipboard.service.User2;
import flipboard.toolbox.usage.UsageEvent;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.ui.SnackbarHelper;
import app.ui.UserPair;
import app.usage.UsageTracker2;

import events.EditionChangedEvent;
import reactive.ObservableHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.FlipmagVariables;

import util.DisplayUtils;
import util.MathUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MagazineShareSheet {
    private static final String FIRST_ENTRY = "flipboard";
    private final View sheetView;
    private final UsageEvent.Filter filter;
    /**
     * Package-private so UploadResultMapper can resolve the local file path against this activity.
     */
    final FlipboardActivity activity;
    private final String navFrom;
    private final Section section;
    private final FeedItem feedItem;
    private FLMentionEditText mentionEditor;
    private DismissListener dismissListener;
    private ClickListener clickListener;
    /**
     * promoted is copied into the flip usage event; isLocalImage and sourceUrl change after a
     * successful upload, so they are not final.
     */
    private boolean promoted;
    private boolean isLocalImage;
    private String sourceUrl;

    /**
     * Same as the full constructor, with no usage filter.
     */
    public MagazineShareSheet(FlipboardActivity activity, Section section, FeedItem feedItem, String title,
                              String navFrom, DismissListener dismissListener, boolean promoted) {
        this(activity, section, feedItem, title, navFrom, dismissListener, promoted, null);
    }

    public MagazineShareSheet(FlipboardActivity activity, Section section, FeedItem feedItem, String title,
                              String navFrom, DismissListener dismissListener, boolean promoted, UsageEvent.Filter filter) {
        // Inflated with the activity's bottom sheet as parent for layout parameters, but not
        // attached to it; getView hands the view out.
        this.sheetView = LayoutInflater.from(activity).inflate(LayoutRes.share_sheet_layout, activity.getBottomSheet(), false);
        LinearLayout magazineSelector = (LinearLayout) sheetView.findViewById(IdRes.share_sheet_magazine_tile_container);
        mentionEditor = (FLMentionEditText) sheetView.findViewById(IdRes.share_sheet_editor);

        this.activity = activity;
        this.section = section;
        this.feedItem = feedItem;
        this.navFrom = navFrom;
        this.promoted = promoted;
        this.filter = filter;

        mentionEditor.init(activity, FIRST_ENTRY, null);
        mentionEditor.setText(title);
        this.dismissListener = dismissListener;
        this.sourceUrl = feedItem.getSourceURL();
        // Only images whose source is not a network URL count as local and must be uploaded before
        // flipping.
        this.isLocalImage = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);
        String sectionId = section != null ? section.getRemoteId() : null;

        MagazineSelector magazineTileSelector = new MagazineSelector(activity, sectionId, new Function1<Magazine, Unit>() {
            @Override
            public Unit invoke(Magazine magazine) {
                onMagazineSelected(magazine);
                return Unit.INSTANCE;
            }
        });
        magazineSelector.addView(magazineTileSelector.createView());

        // Both a click on the editor and the editor gaining focus notify the optional click
        // listener, so the host hears as soon as the user starts on the caption.
        mentionEditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClick2();
                }
            }
        });

        mentionEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (clickListener != null) {
                    if (b) {
                        clickListener.onClick2();
                    }
                }
            }
        });

        // Events pass through forView for the sheet view and arrive on the main thread; a
        // MagazineRequest selects the stored magazine with the matching remote id, and an id that
        // matches nothing is ignored.
        User2.bus.events()
                .compose(ObservableHelper.<BusEvent>forView(sheetView))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EditionChangedEvent<BusEvent>() {
                    @Override
                    public void onNext(BusEvent v) {
                        super.onNext(v);
                        if (v instanceof MagazineRequest) {
                            String remoteId = ((MagazineRequest) v).getMagazineRemoteId();
                            for (Magazine magazine : FlipboardManager.getInstance().getSectionStore().magazines()) {
                                // Stops at the first match, so only the first stored magazine with
                                // that remote id is selected.
                                if (magazine.remoteid.equals(remoteId)) {
                                    onMagazineSelected(magazine);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Posts the caption, mentions and source URL to the magazine's target through composePost,
     * subscribed on the io scheduler. On success the map step refreshes the magazine's section if
     * the store has it, marks the section store changed and submits the usage event. An
     * unsuccessful result is thrown, so onError shows a failure toast worded for signed-in or
     * signed-out users. A delivered result also records a flip metric for the item's ad, if there
     * is one.
     */
    private static void shareToMagazine(String comment, Magazine magazine, String sourceUrl, String sectionId, final List<MentionLink> mentions, final UsageEvent usageEvent, final FeedItem feedItem) {
        FlipboardManager.getInstance().getFlapClient().getClient().composePost(comment, magazine.service, sourceUrl, sectionId, Collections.singletonList(magazine.magazineTarget), mentions)
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, FlapObjectResult<String>>() {
                    @Override
                    public FlapObjectResult<String> apply(FlapObjectResult<String> stringFlapObjectResult) {
                        if (stringFlapObjectResult.success) {
                            Section section = FlipboardManager.getInstance().getSectionStore().findSection(magazine.remoteid);
                            if (section != null) {
                                FeedItemHandler.updateSection(section, false, false);
                            }

                            FlipboardManager.getInstance().getSectionStore().markChanged(true);
                            usageEvent.submit(true);

                            return stringFlapObjectResult;
                        } else {
                            // Throwing here turns a false success flag into the onError path
                            // below.
                            throw new RuntimeException("Flap returned false");
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new EditionChangedEvent<FlapObjectResult<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        Context context = FlipboardManager.getInstance().getAppContext();

                        ToastUtil toast = new ToastUtil(context);
                        toast.show(FlipboardManager.getInstance().getCurrentAccount().isSignedIn()
                                ? context.getString(StringRes.error_server_failed_toast)
                                : context.getString(StringRes.error_server_failed_toast_not_signed_in));
                    }

                    @Override
                    public void onNext(FlapObjectResult<String> stringFlapObjectResult) {
                        // Only items carrying an ad with metric values get the flip metric.
                        Ad ad = feedItem.getFlintAd();
                        if (ad != null) {
                            AdMetricValues metricValues = ad.metric_values;
                            if (metricValues != null) {
                                AdTracker.trackMetric(metricValues.getFlip(), ad, true, false);
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to create the magazine from its title, visibility and link. The returned
     * "magazine" map is turned into a Magazine by a JSON round trip, saved to the section store
     * and flipped into on the main thread. A reply without that map, or one that does not parse,
     * does nothing; a failure shows a message worded for signed-in or signed-out users.
     */
    private void createMagazine(final Magazine magazine) {
        final FlipboardManager manager = FlipboardManager.getInstance();
        FlapService.ResponseCallback<Map<String, Object>> callback = new FlapService.ResponseCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                Map<String, Object> currentMagazineData = MathUtils.<String, Object>getMap(data, "magazine");

                if (currentMagazineData != null) {
                    final Magazine currentMagazine = FlipmagVariables.fromJson(FlipmagVariables.toJson(currentMagazineData), Magazine.class);

                    if (currentMagazine != null) {
                        SnackbarHelper.logMagazine(currentMagazine, navFrom);
                        manager.getSectionStore().saveMagazine(currentMagazine);
                        // The flip reads the caption editor, so it is posted to the main thread.
                        FlipboardManager.getInstance().runOnMainThread(() -> {
                                flipToMagazine(currentMagazine, promoted);
                                return Unit.INSTANCE;
                        });
                    }
                }
            }

            @Override
            public void onFailure(final String message) {
                manager.runOnMainThread(() -> {
                    {
                        String messageString = FlipboardManager.getInstance().getCurrentAccount().isSignedIn()
                                ? activity.getString(StringRes.error_server_failed_toast)
                                : activity.getString(StringRes.error_server_failed_toast_not_signed_in);

                        activity.getMessenger().show(messageString);
                    }
                    return Unit.INSTANCE;
                });
            }
        };
        Map<String, Object> data = magazine.link;
        // The link map is sent in its toString form, or as null when there is none.
        String url = data != null ? data.toString() : null;
        manager.getFlap().createMagazine(manager.getSectionStore(), magazine.title, null, magazine.magazineVisibility, null, url, callback);
    }

    /**
     * Requests the read-storage permission, lets StoragePermissionGate reserve an upload URL (or
     * throw SecurityException on denial), then uploads the file at the resolved path to that URL.
     * The emitted result's result field holds the new source URL.
     */
    private Observable<FlapObjectResult<String>> uploadImage(final String url) {
        return activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .flatMap(new StoragePermissionGate(this, url))
                .flatMap(new Function<UserPair, Observable<FlapObjectResult<String>>>() {
                    @Override
                    public Observable<FlapObjectResult<String>> apply(UserPair userPair) {
                        return FlipboardManager.getInstance().getFlapClient().uploadImage(userPair);
                    }
                });
    }

    /**
     * Builds the flip usage event from the caption, magazine, item and navigation context and
     * tracks the item's flip metric. It then starts the post and shows a success toast right away,
     * without waiting for the server reply.
     */
    void flipToMagazine(Magazine magazine, boolean isPromoted) {
        final List<MentionLink> mentions = mentionEditor.getMentions();
        String strippedText = mentionEditor.getStrippedText();
        UsageEvent usageEvent = UsageTracker2.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
        String remoteID = SnackbarHelper.remoteKey(magazine.remoteid);

        usageEvent.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
        usageEvent.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
        String magazineCategory = magazine.magazineCategory;
        usageEvent.set(UsageEvent.CommonEventData.magazine_category, magazineCategory != null ? magazineCategory : "");
        usageEvent.set(UsageEvent.CommonEventData.magazine_id, remoteID);
        usageEvent.set(UsageEvent.CommonEventData.refer_url, feedItem.getReferUrl());
        // The method is without_caption only when the stripped caption text is empty.
        usageEvent.set(UsageEvent.CommonEventData.method, strippedText.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
        if (isPromoted) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true);
        }

        if (feedItem.isSection() && feedItem.section != null) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, feedItem.section.remoteid);
        }
        // number_items records how many sections the store holds, and tap_count the number of
        // mentions in the caption.
        usageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getSectionStore().getSections().size());
        usageEvent.set(UsageEvent.CommonEventData.tap_count, mentions.size());
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);

        if (filter != null) {
            usageEvent.set(UsageEvent.CommonEventData.filter, filter);
        }

        AdMetricValues adMetricValues = feedItem.getMetricValues();
        if (adMetricValues != null) {
            // Tracked here when the flip starts, separately from the ad metric that
            // shareToMagazine tracks after the post succeeds.
            AdTracker.trackMetric(adMetricValues.getFlip(), feedItem.getFlintAd(), true, false);
        }

        if (magazine.magazineIsDefault) {
            String magazineType = DisplayUtils.withPrefix("default_", magazine.title);
            usageEvent.set(UsageEvent.CommonEventData.magazine_type, magazineType);
        }

        String sectionId = section != null ? section.getRemoteId() : null;
        shareToMagazine(strippedText, magazine, sourceUrl, sectionId, mentions, usageEvent, feedItem);
        // The toast fills the magazine title into the success message format.
        ToastUtil.showToast(activity, String.format(activity.getString(StringRes.flip_success_toast_text), magazine.title));
    }

    /**
     * Handles a chosen magazine, whether it came from the selector or the bus. A local image is
     * uploaded first under a progress indicator; on success the new URL replaces sourceUrl,
     * isLocalImage is cleared and this method runs again, now taking the flip branch. Denied
     * storage permission shows a dialog offering the app settings, and any other error shows a
     * failure toast.
     */
    void onMagazineSelected(final Magazine magazine) {
        if (isLocalImage) {
            // A local image has to be uploaded first; the upload result replaces the source URL.
            uploadImage(sourceUrl).observeOn(AndroidSchedulers.mainThread()).compose(ObservableHelper.<FlapObjectResult<String>>forView(sheetView))
                    .compose(activity.createProgressBuilder().build())
                    .subscribe(new EditionChangedEvent<FlapObjectResult<String>>() {
                        @Override
                        public void onError(Throwable e) {
                            if (e instanceof SecurityException) {
                                new MaterialAlertDialogBuilder(activity)
                                        .setTitle(StringRes.storage_permission_title)
                                        .setMessage(StringRes.storage_permission_text)
                                        .setNegativeButton(StringRes.cancel, (di, i) -> onNegativeClick(di, i))
                                        .setPositiveButton(StringRes.settings, (di, i) -> onPositiveClick(di, i))
                                        .show();
                            } else {
                                ToastUtil.showErrorToast(activity, activity.getResources().getString(StringRes.error_server_failed_toast));
                            }
                        }

                        private void onPositiveClick(DialogInterface di, int i) {
                            di.dismiss();

                            // Opens this app's details page in system settings, in a new task.
                            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
                            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Only open the settings screen when an activity can handle it.
                            if (!activity.getPackageManager().queryIntentActivities(settings, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                                activity.startActivity(settings);
                            }
                        }

                        private void onNegativeClick(DialogInterface di, int i) {
                            di.dismiss();
                            // Cancelling the permission dialog closes the whole sheet.
                            dismissListener.onDismiss();
                        }

                        @Override
                        public void onNext(FlapObjectResult<String> responseUrl) {
                            sourceUrl = responseUrl.result;
                            isLocalImage = false;
                            // The recursion ends here because isLocalImage is now false.
                            onMagazineSelected(magazine);
                        }
                    });

        } else {
            // isDummyMagazine entries are created on the server before flipping; all others are
            // flipped at once.
            if (magazine.isDummyMagazine) {
                createMagazine(magazine);
            } else {
                flipToMagazine(magazine, promoted);
            }

            // Dismissal is posted to the main thread and happens without waiting for the post or
            // the magazine creation to finish.
            FlipboardManager.getInstance().runOnMainThread(() -> {
                    dismissListener.onDismiss();
                    return Unit.INSTANCE;
            });
        }
    }

    public View getView() {
        return sheetView;
    }

    /**
     * Optional; while it is unset, taps and focus on the caption editor notify nobody.
     */
    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public interface ClickListener {
        void onClick2();
    }

    /**
     * Called when the sheet should close: after a flip or creation starts, or when the permission
     * dialog is cancelled.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
