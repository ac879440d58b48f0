/*
 * Renders one feed item as a fixed-size row with a title, a header (source name, separator,
 * comment count), an image, a partner button and an overlay. bind fills these child views from a
 * FeedItem and registers the view as a commentary observer on the item's primary item, so
 * onCommentaryChanged can refresh the count. Attaching to and detaching from the window add and
 * remove that registration. imageMode selects one of two layouts shared by onMeasure and onLayout,
 * and by the colours chosen in bind; changing it rebinds the current item.
 */
package flipboard.gui.item;

import flipboard.gui.section.item.ItemViewHolder;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import util.ColorResolver;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionItemOpener;
import flipboard.gui.section.CoverUtils;
import flipboard.gui.ItemLayoutBase;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Section;

import app.ui.SnackbarHelper;
import app.ui.SocialActions;
import app.ui.ImageManager;

import app.resources.ColorRes;
import app.resources.ViewResourceIds;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * Condensed feed item row showing an image, title, source name and comment count.
 * Clicking the row opens the item.
 */
public class FeedItemView extends ItemLayoutBase implements FeedItem.CommentaryChangedObserver, ItemViewHolder {
    /**
     * Item currently shown. Its primary item holds this view's observer registration, so it must
     * still point at the old item when a new one is bound.
     */
    private FeedItem item;
    private FLMediaView mediaView;
    private FLStaticTextView titleView;
    private View headerView;
    private FLStaticTextView sourceNameView;
    private FLStaticTextView separatorView;
    private FLChameleonImageView commentIconView;
    private FLStaticTextView commentCountView;
    private FLChameleonImageView partnerButton;
    private Section section;
    /**
     * Opaque origin label passed unchanged to SectionItemOpener when the row is clicked.
     */
    private String from;
    private View overlayView;

    /**
     * 0 shows the image on the end side, 1 shows the image full bleed under the text
     */
    private int imageMode = IMAGE_MODE_STATIC;
    public static final int IMAGE_MODE_STATIC = 0;
    public static final int IMAGE_MODE_DYNAMIC = 1;

    public FeedItemView(Context context) {
        super(context);

        initViews(context);
    }

    /**
     * Inflates the layout into this view and caches the children. Both click handlers cast the
     * context to FlipboardActivity, so the view must be hosted by one.
     */
    private void initViews(final Context context) {
        LayoutInflater.from(context).inflate(LayoutRes.feed_item_view, this);

        mediaView = (FLMediaView) findViewById(IdRes.item_media);
        titleView = (FLStaticTextView) findViewById(IdRes.item_title);
        headerView = findViewById(IdRes.item_header);
        sourceNameView = (FLStaticTextView) findViewById(IdRes.item_source_name);
        commentIconView = (FLChameleonImageView) findViewById(IdRes.item_comment_icon);
        commentCountView = (FLStaticTextView) findViewById(IdRes.item_comment_count);
        separatorView = (FLStaticTextView) findViewById(IdRes.item_separator);
        partnerButton = (FLChameleonImageView) findViewById(IdRes.item_partner_button);
        partnerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity flipboardActivity = (FlipboardActivity) getContext();
                SocialActions.openRootItem(flipboardActivity, FeedItemView.this, null, item, "partner_end_card", FeedItemView.this.item.getArticlePartnerID());
            }
        });
        overlayView = findViewById(IdRes.item_overlay);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The conversion can return null; the click is then ignored and nothing opens.
                ValidItem validItem = ValidItemConverterKt.toValidItem(item, false);
                if (validItem != null) {
                    SectionItemOpener.openItem(validItem, section, 0, null, (FlipboardActivity)context, false, FeedItemView.this, from, false);
                }
            }
        });
    }

    /**
     * Any count of zero or below hides both the icon and the number. Callers must then recompute
     * the separator, which reads the icon's visibility.
     */
    private void updateCommentCount(FeedItem item) {
        int commentCount = item.getCommentary().commentCount;
        if (commentCount > 0) {
            commentIconView.setVisibility(VISIBLE);
            commentCountView.setVisibility(VISIBLE);
            commentCountView.setText(String.valueOf(commentCount));
        } else {
            commentIconView.setVisibility(GONE);
            commentCountView.setVisibility(GONE);
        }
    }

    /**
     * The separator shows only when both the comment icon and the source name are visible. For
     * example, a row with a source name but no comments shows neither the separator nor the icon.
     */
    private void updateSeparatorVisibility() {
        boolean shouldShow = commentIconView.getVisibility() != GONE
                && sourceNameView.getVisibility() != GONE;
        separatorView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebinds the view to a new item; it is also used by setImageMode to reapply colours. The
     * observer is taken off the old item before the field changes. It is added to the new item
     * only if the view is attached; otherwise onAttachedToWindow adds it later, which keeps
     * exactly one registration per attach.
     */
    public void bind(Section section, FeedItem item) {
        setTag(item);

        if (this.item != null) {
            this.item.getPrimaryItem().removeObserver(this);
        }
        if (isAttachedToWindow()) {
            item.getPrimaryItem().addObserver(this);
        }
        this.section = section;
        this.item = item;

        // The comment count and the observer both use the primary item, not the item passed in.
        updateCommentCount(item.getPrimaryItem());

        // Dynamic mode draws text over the image, so every text element and the comment icon
        // switch to the overlay colour.
        if (imageMode == IMAGE_MODE_DYNAMIC) {
            titleView.setTextColorResource(ColorRes.overlay_text);
            titleView.setTextSize(0, getResources().getDimensionPixelSize(ViewResourceIds.viewIdLAlt));
            sourceNameView.setTextColorResource(ColorRes.overlay_text);
            separatorView.setTextColorResource(ColorRes.overlay_text);
            commentIconView.setColorFilter(ColorResolver.resolve(getContext(), ColorRes.overlay_text));
            commentCountView.setTextColorResource(ColorRes.overlay_text);

        } else {
            titleView.setTextColorResource(ColorRes.item_title_text);
            sourceNameView.setTextColorResource(ColorRes.item_secondary_text);
            separatorView.setTextColorResource(ColorRes.item_secondary_text);
            commentIconView.setColorFilter(ColorResolver.resolve(getContext(), ColorRes.item_secondary_text));
            commentCountView.setTextColorResource(ColorRes.item_secondary_text);
        }

        titleView.setText(item.getStrippedTitle());

        // The source name comes from the author section title when that title is usable. Otherwise
        // it falls back to CoverUtils, and the view is hidden when both are null or empty.
        FeedSectionLink authorSection = item.getAuthorSectionLink();
        String authorSectionTitle = null;
        if (authorSection != null) {
            String title = authorSection.title;
            if (title != null && !title.contains("cdn.example")) { // skip titles that are only a CDN host
                authorSectionTitle = title;
            }
        }

        if (authorSectionTitle == null || authorSectionTitle.isEmpty()) {
            authorSectionTitle = CoverUtils.getFallbackSourceName(item);
        }

        if (authorSectionTitle != null && !authorSectionTitle.isEmpty()) {
            sourceNameView.setVisibility(VISIBLE);
            sourceNameView.setText(authorSectionTitle);
        } else {
            sourceNameView.setVisibility(GONE);
        }

        // Runs after both the comment count and the source name have set their visibility, because
        // it reads both.
        updateSeparatorVisibility();

        // Clearing first stops a reused view from showing the previous item's image while the new
        // one loads.
        mediaView.clear();

        Image image = item.getAvailableImage();
        SnackbarHelper.setVisible(partnerButton, image != null, false);
        if (image != null) {
            mediaView.setVisibility(VISIBLE);
            // An image whose hints contain "nocrop" is fitted whole inside the view rather than
            // cropped.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            mediaView.setOriginalSize(image.getOriginal_width(), image.getOriginal_height());

            ImageManager.create(getContext())
                    .asBitmap()
                    .placeholder(ColorRes.image_placeholder)
                    .load(image)
                    .into(mediaView);
            SnackbarHelper.setVisible(partnerButton, true, false);
        } else {
            mediaView.setVisibility(GONE);
            // With no image in dynamic mode, a solid background stands in for the full-bleed
            // picture behind the overlay-coloured text.
            if (imageMode == IMAGE_MODE_DYNAMIC) {
                setBackgroundColor(ContextCompat.getColor(getContext(), ColorRes.item_background_dynamic));
            }
        }
    }

    @Override
    public void bind(Section parentSection, Section section, FeedItem item) {
        bind(section, item);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Ids that do not resolve to a child are ignored silently.
     */
    @Override
    public void setClickListener(int viewId, OnClickListener onClickListener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    @Override
    public boolean canScroll(int offset) {
        // Reports that the row never scrolls, for any offset.
        return false;
    }

    public int getImageMode() {
        return imageMode;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (item != null) {
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        updateCommentCount(item);
        updateSeparatorVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    /**
     * Lays out the header and the title upward from the bottom edge, with the title placed against
     * the space left above the header. In dynamic mode the media and overlay cover the whole view
     * from the top left corner.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int w = r - l;
        final int h = b - t;
        final int origLeft = getPaddingLeft();
        final int origRight = w - getPaddingRight();
        int left = origLeft;
        int right = origRight;
        int top = getPaddingTop();
        int bottom = h - getPaddingBottom();

        // align the partner button to the bottom end corner
        layoutAligned(partnerButton, bottom, left, right, Gravity.END);

        // Layout the media view: full size in dynamic mode, at the end side otherwise.
        if (imageMode == IMAGE_MODE_DYNAMIC) {
            mediaView.layout(0, 0, mediaView.getMeasuredWidth(), mediaView.getMeasuredHeight());
        } else {
            place(mediaView, top, left, right, Gravity.END);

            // Center the header and title block vertically.
            final int titleHeight = heightOf(titleView);
            final int textHeight = titleHeight + heightOf(headerView);
            final int excessVertical = h - textHeight;
            // Half the free height is removed from the bottom, which centres the text block. For
            // example, h = 300, a title of 80 and a header of 40 give excess 180 and padTop 90, so
            // the block's bottom sits 90 px higher.
            final int padTop = excessVertical / 2;
            bottom -= padTop;
        }

        // The value returned for the header is taken off bottom before the title is placed, so the
        // title sits directly above the header.
        int usedBottom = layoutAligned(headerView, bottom, left, right, Gravity.START);
        bottom -= usedBottom;
        layoutAligned(titleView, bottom, left, right, Gravity.START);

        overlayView.layout(0, 0, overlayView.getMeasuredWidth(), overlayView.getMeasuredHeight());
    }

    /**
     * The view always takes the full size offered by the specs, whatever their mode. The overlay
     * is forced to exactly that size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        final int exactWidth = MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY);
        final int exactHeight = MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY);
        overlayView.measure(exactWidth, exactHeight);

        final int weight = 3;
        measureView(partnerButton, widthMeasureSpec, heightMeasureSpec);

        int contentWidth;
        if (imageMode == IMAGE_MODE_DYNAMIC) {
            mediaView.measure(exactWidth, exactHeight);
            contentWidth = widthOf(partnerButton);
        } else {
            // In static mode the image gets a third of the width; a width of 900 gives an image
            // exactly 300 wide.
            int mediaWidth = w / weight;
            measureView(mediaView, MeasureSpec.makeMeasureSpec(mediaWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            contentWidth = widthOf(mediaView);
        }

        // contentWidth is passed as width already used, so the header and the title get the width
        // left over beside the image, or beside the partner button in dynamic mode. The title is
        // also given the header's height as height already used.
        measureChildWithMargins(headerView, widthMeasureSpec, contentWidth, heightMeasureSpec, 0);
        measureChildWithMargins(titleView, widthMeasureSpec, contentWidth, heightMeasureSpec, heightOf(headerView));

        setMeasuredDimension(w, h);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Only a real change triggers a rebind, and only when an item is bound. The next measure and
     * layout pass picks up the new mode.
     */
    public void setImageMode(int imageMode) {
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            if (item != null) {
                bind(section, item);
            }
        }
    }
}
