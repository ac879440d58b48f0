/*
 * Renders a magazine cover: a full-bleed background image with a bottom gradient, a fitted title,
 * subtitle and contributor row at the top, and info text, a metric bar and a privacy icon at the
 * bottom. bindSection stores the section and item, picks the background image and info text, and
 * shows profile metrics either from the cached commentary or from a fresh fetch. Once attached,
 * the view listens for refresh events on the same section and passes the contributor list to
 * setContributors. setContributors fills in the author line, the avatars and the invite button,
 * and records the count in contributorCount. The contributor-row click listener reads that count
 * to choose where to navigate.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.ItemLayoutBase
import flipboard.gui.MetricBar
import flipboard.gui.ToastUtil
import flipboard.gui.ViewBinders
import flipboard.gui.board.MagazineActions
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.CoverUtils
import flipboard.gui.section.SectionLinkRouter
import flipboard.gui.section.item.AdItemHost
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.Account
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import events.EditionChangedEvent
import reactive.ObservableHelper
import reactive.TocSectionResult
import app.ui.ImageManager
import app.ui.SocialActions
import contributors.Contributor
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import util.DisplayUtils
import util.ViewUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlin.math.min

class SectionCover(context: Context, attrs: AttributeSet) : ItemLayoutBase(context, attrs), AdItemHost {
    private val contributorInfoRef = ViewBinders.bindView(this, IdRes.sectionCoverContributorInfo)
    private val inviteButtonRef = ViewBinders.bindView(this, IdRes.sectionCoverInvite)
    private val contributorAvatarsRef = ViewBinders.bindView(this, IdRes.sectionCoverContributorAvatars)
    private val authorTextViewRef = ViewBinders.bindView(this, IdRes.sectionCoverAuthor)
    private val infoTextViewRef = ViewBinders.bindView(this, IdRes.sectionCoverInfo)
    private val privacyIconRef = ViewBinders.bindView(this, IdRes.sectionCoverPrivacyIcon)
    private val bottomGradientRef = ViewBinders.bindView(this, IdRes.sectionCoverBottomGradient)
    private val metricBarRef = ViewBinders.bindView(this, IdRes.sectionCoverMetricBar)
    private val backgroundImageViewRef = ViewBinders.bindView(this, IdRes.sectionCoverBackground)
    private val titleTextViewRef = ViewBinders.bindView(this, IdRes.sectionCoverTitle)
    private val subtitleTextViewRef = ViewBinders.bindView(this, IdRes.sectionCoverSubtitle)
    private val contributorInfo: View by contributorInfoRef
    private val inviteButton: View by inviteButtonRef
    private val contributorAvatars: OverlappingFacePileView by contributorAvatarsRef
    private val authorTextView: TextView by authorTextViewRef
    private val infoTextView: TextView by infoTextViewRef
    private val privacyIcon: View by privacyIconRef
    private val bottomGradient: View by bottomGradientRef
    private val metricBar: MetricBar by metricBarRef
    private val backgroundImageView: FLMediaView by backgroundImageViewRef
    private val titleTextView: TextView by titleTextViewRef
    private val subtitleTextView: TextView by subtitleTextViewRef
    /**
     * Set by setContributors and read when the contributor row is tapped: more than one opens the
     * contributor list, otherwise the profile link opens. It stays 0 until contributors first
     * load, so an early tap takes the profile-link branch.
     */
    private var contributorCount = 0
    /**
     * Null until bindSection receives a non-null section. onAttachedToWindow, startInviteFlow and
     * setContributors all read it.
     */
    private var section: Section? = null
    private var _item: FeedItem? = null
    override fun getItem(): FeedItem?
        = this._item

    val isTransparent: Boolean
        get() = false

    override fun setActionClickListener(targetIndex: Int, onClickListener: View.OnClickListener) {}

    override fun getView(): View {
        return this
    }

    override fun canScrollTo(offset: Int): Boolean {
        return false
    }

    /**
     * Shrinks the title one dp at a time, starting at the coverTitleTextSize dimension and
     * stopping at 85% of it. A size is accepted when the unwrapped text width plus 64dp of side
     * margin is narrower than the screen. For example, with a 30dp dimension the minimum truncates
     * to 25, so at most six sizes (30 down to 25) are tried. A blank or null title hides the view
     * instead.
     */
    private fun fitTitle(title: String?) {
        if (title == null || title.isBlank()) {
            titleTextView.visibility = GONE
        } else {
            // 32dp reserved on each side, not a usable width.
            val availableWidth: Int = DisplayUtils.dpToPx(32f, context) * 2
            var fitSize = DisplayUtils.pxToDp(resources
                    .getDimensionPixelSize(ViewResourceIds.coverTitleTextSize), context)
            val originalSize = fitSize.toFloat()
            val minSize = (0.85f * originalSize).toInt()
            val maxWidth = DisplayUtils.getScreenWidth()
            // keep the title hidden while its text size is being calculated
            titleTextView.visibility = INVISIBLE
            titleTextView.text = title
            // With a non-negative starting size this always holds, since a truncated 85% never
            // exceeds it.
            if (minSize <= fitSize) {
                while (true) {
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            fitSize.toFloat())
                    // An UNSPECIFIED spec gives the text's natural width, free of any width limit,
                    // so it can be compared directly against the screen width.
                    titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                    if (titleTextView.measuredWidth + availableWidth < maxWidth) {
                        break
                    }
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            originalSize)
                    if (fitSize == minSize)
                        break
                    fitSize--
                }
            }
            titleTextView.visibility = VISIBLE
        }
    }

    /**
     * A null section returns without touching any state. A null item falls back to
     * section.coverItem, and the title, subtitle, background and metrics change only when some
     * item is found. The click listener is replaced on every bind and captures this section.
     */
    override fun bindSection(oldSection: Section?, section: Section?, item: FeedItem?) {
        var item = item
        if (section == null) {
            return
        }
        this.section = section

        if (item == null) {
            item = section.coverItem
        }
        this._item = item

        val isPublic = section.isPublicMagazine
        privacyIcon.visibility = if (isPublic) GONE else VISIBLE

        if (item != null) {
            setBackgroundImageView(item)

            val commentary = item.commentary

            // Cached metrics are used only when present and the item does not ask for a new fetch
            // at the current time. Otherwise they are fetched by itemActivityId, and if that id is
            // null no metrics are shown.
            if (commentary.profileMetrics != null && !item.shouldFetchActivity(
                            System.currentTimeMillis())) {

                commentary.profileMetrics?.let { setProfileMetrics(it) }
            } else {
                item.itemActivityId?.let {
                    // The result is posted to the main thread before setProfileMetrics touches the
                    // metric bar.
                    FlipboardManager.instance.fetchCommentary(listOf(it)) { result ->
                        result.profileMetrics?.let { metrics ->
                            FlipboardManager.instance.postOnMainThread { this.setProfileMetrics(metrics) }
                        }
                    }
                }
            }

            fitTitle(item.title)

            DisplayUtils.setTextOrGone(subtitleTextView, item.description)
        }

        contributorInfo.setOnClickListener { v ->
            if (contributorCount > 1) {
                section.contributors?.let { contributors ->
                    if (contributors.isNotEmpty()) {
                        // The context is cast to FlipboardActivity, so this view must be hosted in
                        // one or the tap throws.
                        ActivityUtil.openContributors(context as FlipboardActivity, section.remoteId, "magazine_cover")
                    }
                }
            } else {
                val link = section.meta.profileSectionLink
                if (link != null) {
                    SectionLinkRouter.createFromLink(link).open(context, "magazine_cover")
                }
            }
        }
    }

    /**
     * Runs only when bindSection has already set both a section and an item. The subscription
     * keeps only Refreshed events whose remote id matches this section and is tied to the view's
     * lifetime through ObservableHelper.forView. distinctUntilChanged skips re-rendering an
     * identical contributor list, and results are applied on the main thread. Subscribing before
     * loadContributors means a refresh raised by that call can still reach this view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            val thisSection = it
            item?.let {
                Section.sectionEventsBus.events()
                        .filter { read -> isSameSection(thisSection, read) }
                        .compose(ObservableHelper.forView(this@SectionCover))
                        .map { read -> getContributorsFor(this@SectionCover, read) }
                        .distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { contributors -> onContributorsLoaded(this@SectionCover, contributors) }
                        .subscribe(EditionChangedEvent())


                thisSection.loadContributors()
            }
        }
    }

    /**
     * Child views exist only after inflation, so listeners, colours, the gradient drawable and the
     * avatar size are set here rather than in the constructor.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        inviteButton.setOnClickListener { v -> startInviteFlow() }
        metricBar.setUnselectedTextColor(
                ViewUtils.getColor(context, ColorRes.metricBarUnselectedText))
        bottomGradient.background = CoverUtils.createBottomGradient(ViewUtils.getColor(context,
                ColorRes.coverGradient), 8, 80)
        contributorAvatars.avatarSize = resources
                .getDimensionPixelSize(ViewResourceIds.coverAvatarSize)
    }

    /**
     * The background fills the given bounds and the gradient is pinned to the bottom edge at its
     * measured height. Title, subtitle and contributor row stack downward from y = 0, each placed
     * under the height the previous call returned. The info text is centred against the bottom
     * padding. Its top edge becomes the shared bottom line for the metric bar (start) and the
     * privacy icon (end). For example, a height of 800, bottom padding 16 and info height 40 put
     * that line at 744.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        backgroundImageView.layout(left, top, right, bottom)

        bottomGradient.layout(left, bottom - bottomGradient.measuredHeight, right, bottom)

        val paddingLeft = paddingLeft
        // Despite the name, this holds the x of the right content edge inside the padding.
        val paddingRight = right - left - paddingRight
        var y = 0

        y += ItemLayoutBase.layoutFromTop(titleTextView, y, paddingLeft, paddingRight, Gravity.START)
        y += ItemLayoutBase.layoutFromTop(subtitleTextView, y, paddingLeft, paddingRight, Gravity.START)
        ItemLayoutBase.layoutFromTop(contributorInfo, y, paddingLeft, paddingRight, Gravity.START)

        val paddingBottom = bottom - top - paddingBottom
        y = paddingBottom - ItemLayoutBase.layoutFromBottom(infoTextView, paddingBottom, paddingLeft, paddingRight, Gravity.CENTER_HORIZONTAL)
        ItemLayoutBase.layoutFromBottom(metricBar, y, paddingLeft, paddingRight, Gravity.START)
        ItemLayoutBase.layoutFromBottom(privacyIcon, y, paddingLeft, paddingRight, Gravity.END)
    }

    /**
     * The view takes the full size of both specs whatever their mode. Every child is measured
     * against that full size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec))

        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)

        // privacyIcon must be measured before this line. Its width plus margins is passed as used
        // width so the metric bar leaves room for the icon at the end of the same row.
        val metricBarMarginEnd = ItemLayoutBase.getMeasuredWidthWithMargins(privacyIcon)
        measureChildWithMargins(metricBar, widthMeasureSpec, metricBarMarginEnd, heightMeasureSpec, 0)
    }

    /**
     * Requires the section, a "flipboard" account on the user and a display title; if any is
     * missing, an error toast is shown instead. When all are present, the TOC section is fetched,
     * and its root topic id is used to build a share link. The link's URL and text are then handed
     * to sendInvite, with the chain bound to the view's lifetime.
     */
    private fun startInviteFlow() {
        val cover = section
        val activity = context as FlipboardActivity
        val magazineAuthor = FlipboardManager.instance.user.getAccount("flipboard")
        val magazineTitle = if (cover != null) cover.displayTitle else null

        if (cover != null && magazineAuthor != null && magazineTitle != null) {
            MagazineActions.fetchTocSection(cover.remoteId)
                    .flatMap { read -> buildInviteSource(activity, cover, read) }
                    .doOnNext { inviteUrlAndText -> sendInvite(this@SectionCover, activity, magazineAuthor, magazineTitle, cover, inviteUrlAndText) }
                    .compose(ObservableHelper.forView(this))
                    .subscribe(EditionChangedEvent())

        } else {
            ToastUtil.showError(activity, activity.getString(StringRes.inviteUnavailable))
        }
    }

    /**
     * With more than one contributor, name lists built for 3, 2 and then 1 lines are tried until
     * one measures narrower than the screen minus twice coverAuthorPadding. If none fits, the
     * 1-line version is left in place. With zero or one contributor, setTextOrGone is used
     * directly.
     */
    private fun setContributors(contributors: List<Contributor>) {
        val maxWordLines = 3

        if (contributors.size > 1) {
            val availableWidth = 2 * resources.getDimensionPixelSize(ViewResourceIds.coverAuthorPadding)
            authorTextView.visibility = INVISIBLE
            for (maxLines in maxWordLines downTo 1) {
                authorTextView.text = CoverUtils.formatContributorNames(contributors, maxLines)
                authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + availableWidth < DisplayUtils.getScreenWidth()) {
                    // fits, so leave it
                    break
                }
            }
            authorTextView.visibility = VISIBLE
        } else {
            DisplayUtils.setTextOrGone(authorTextView, CoverUtils.formatContributorNames(contributors, 1))
        }

        val section = this.section
        var showInvite = false
        // The invite button shows only for magazines, and only when the user owns the section or
        // is a contributor of its magazine target while the meta allows contributors to invite
        // others.
        if (section != null && section.isMagazine) {
            val magazineTarget = section.meta.magazineTarget
            val magazinesContributorsCanInviteOthers = magazineTarget != null && FlipboardManager.instance.user.isContributor(magazineTarget) && section.meta.magazineContributorsCanInviteOthers
            showInvite = section.isOwnedBy(FlipboardManager.instance.user) || magazinesContributorsCanInviteOthers
        }
        inviteButton.visibility = if (showInvite) VISIBLE else GONE

        contributorCount = contributors.size
        contributorAvatars.visibility = VISIBLE
        // At most five faces are added; for example, eight contributors give five avatars. An
        // empty list shows an empty pile and sets contributorCount to 0.
        val faces = ArrayList<OverlappingFacePileView.Face>(contributors.size)
        for (c in contributors) {
            val imageUrl = c.image?.smallestUrl
            faces.add(OverlappingFacePileView.Face(c.name, imageUrl))
            if (faces.size >= 5) {
                break
            }
        }
        contributorAvatars.setFacePileList(faces)
    }

    /**
     * Display remote metrics for this item's aggregate profile.
     *
     * @param metrics the metrics to show; at most the first four are used.
     */
    private fun setProfileMetrics(metrics: List<Metric>) {
        // min keeps subList in range for shorter lists; for example, two metrics give subList(0,
        // 2).
        val count = min(4, metrics.size)
        metricBar.setMetrics(metrics.subList(0, count)) { false }
    }

    /**
     * Picks the first available image source: the main item's image, then the item's coverImage,
     * then an image found in the section's items via CoverUtils.findItemWithImage (passed 10), and
     * finally the configured default magazine image URL. Info text is taken from whichever item
     * supplied the image. In the default-URL case setInfoText is not called, so earlier info text
     * stays.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val mainImage = mainItem?.availableImage
        val imageManager: ImageManager.Request
        if (mainImage != null) {
            imageManager = ImageManager.from(context).load(mainImage)
            setInfoText(mainItem)
        } else if (item.coverImage != null) {
            imageManager = ImageManager.from(context).load(item.coverImage)
            setInfoText(item)
        } else {
            val firstItemWithImage = CoverUtils.findItemWithImage(section?.items, 10)
            if (firstItemWithImage != null) {
                imageManager = ImageManager.from(context).load(firstItemWithImage.availableImage)
                setInfoText(firstItemWithImage)
            } else {
                imageManager = ImageManager.from(context).loadUrl(ConfigSettings.getConfigSetting().defaultMagazineImageURLString)
            }
        }
        imageManager.into(backgroundImageView)
    }

    /**
     * The click listener is attached only when the item has a sourceURL. Tapping then opens that
     * URL with an ACTION_VIEW intent.
     */
    private fun setInfoText(item: FeedItem?) {
        val transformedTitle = CoverUtils.getInfoText(item)
        DisplayUtils.setTextOrGone(infoTextView, transformedTitle)
        val sourceUrl = item?.sourceURL
        if (sourceUrl != null) {
            infoTextView.setOnClickListener { v ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl))
                context.startActivity(intent)
            }
        }
    }

    companion object {
        /**
         * The last argument is the root topic id of the fetched TOC section, or null when the
         * result or its topic is missing.
         */
        private fun buildInviteSource(activity: FlipboardActivity, section: Section,
                                      result: TocSectionResult<TocSection>) =
                FlipboardManager.instance.apiClient.createSectionLink(activity, section.remoteId,
                        section.displayTitle,
                        section.imageUrl, true, result.get()?.rootTopic?.remoteid)

        private fun sendInvite(cover: SectionCover, activity: FlipboardActivity,
                               magazineAuthor: Account, magazineTitle: String,
                               section: Section, result: Pair<*, *>) {
            // Both halves of the pair are cast to String, so a pair holding anything else throws
            // here.
            val url = result.first as String
            val text = result.second as String

            // The invite button is hidden only for the duration of shareScreenshot, then restored.
            cover.inviteButton.visibility = INVISIBLE
            val uri = SocialActions.shareScreenshot(activity)
            cover.inviteButton.visibility = VISIBLE
            SocialActions.shareContributorInvite(activity, magazineAuthor.name,
                    magazineTitle, url, text, uri, section.remoteId,
                    section.partnerId, "magazine_cover")
        }

        private fun isSameSection(section: Section?, read: Section.SectionEvent): Boolean {
            // Only Refreshed events pass, and only when their section's remote id matches via
            // Section.isSameRemoteId.
            return read is Section.SectionEvent.Refreshed && section != null && Section.isSameRemoteId(read.section.remoteId, section.remoteId)
        }

        private fun getContributorsFor(cover: SectionCover, read: Section.SectionEvent): List<Contributor> {
            // Uses the section carried by the event together with the cover's current item.
            return CoverUtils.getContributors(read.section, cover.item)
        }

        private fun onContributorsLoaded(cover: SectionCover,
                                         contributors: List<Contributor>) {
            cover.setContributors(contributors)
        }
    }
}
