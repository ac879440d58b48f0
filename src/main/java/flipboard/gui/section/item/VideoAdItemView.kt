/*
 * Renders a promoted video item in a feed in one of two modes chosen per item: a VAST ad (the item
 * carries a vast payload) with a footer and play button, or a plain promoted video with title,
 * description and call-to-action text. bind stores the item, sets the mode, theme and texts, and
 * creates the verification session. onMeasure then picks the media file, decides vertical versus
 * landscape, gives the URL to the video view and wires click handling, and onLayout places the
 * children using the sizes measured there. Player state changes drive the progress bar, the
 * controls and the fallback poster image. Impressions are counted between onRecycle and onViewed,
 * and playback, quartile and click events go through AdTracker and AdHelper, with seekPosition and
 * firedQuartiles passed to and back from the full-screen player.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import tracking.VideoAdSession
import ads.VastUtils
import events.EditionChangedEvent
import feed.FeedItemListener
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.ItemLayoutBase
import flipboard.gui.bindView
import flipboard.gui.board.AdHelper
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailableEvent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdTracker
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.rxjava3.disposables.Disposable
import app.resources.ColorRes
import res.Drawables
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import app.ui.ImageManager
import app.ui.ImpressionTracker
import app.ui.VideoLauncher
import util.activityFromView
import util.bindToView
import util.logNonFatal
import util.ColorResolver
import util.ViewUtils

/**
 * Hosts one feed ad item. isBlend is set from outside through setBlend, while isVast and
 * isVertical are derived in bind and onMeasure, and all three steer theme, measuring, layout and
 * click handling.
 */
class VideoAdItemView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ItemLayoutBase(context, attrs, defStyle), AdItemHost, FeedItemListener, FlipmagDetailView.CurrentPageAware, ImpressionTracker.ImpressionListener {

    var feedItem: FeedItem? = null
    var section: Section? = null
    private var videoInfo: Ad.VideoInfo? = null
    private var impressionSubscription: Disposable? = null
    // Last value from setActive, already combined with isCurrentPage; passed as viewVisible when
    // playback percentages are reported.
    private var isActive: Boolean = false
    // Measurement session for the current item. initVerificationScripts recreates it, and it is
    // ended on recycle, in onViewed for non-VAST items and on detach for VAST items.
    private var verificationSession: VideoAdSession? = null

    private var isVast: Boolean = false
    private var isBlend: Boolean = false
    private var isVertical: Boolean = false
    // Resolved in onMeasure from the chosen media file or the poster's video URL. When it is null
    // the fallback image shows and no replay on network return is set up.
    private var videoUrl: String? = null

    private val promotedLabel by bindView<FLTextView>(IdRes.promotedLabel)
    private val videoFrame by bindView<FrameLayout>(IdRes.videoFrame)
    private val videoText by bindView<LinearLayout>(IdRes.videoText)
    private val playButton by bindView<ImageView>(IdRes.playButton)
    private val videoView by bindView<FLFlippableVideoView>(IdRes.videoView)
    private val progressBar by bindView<ProgressBar>(IdRes.progressBar)
    private val fallbackImage by bindView<FLMediaView>(IdRes.fallbackImage)
    val title by bindView<FLTextView>(IdRes.title)
    val description by bindView<FLTextView>(IdRes.description)
    private val callToActionView by bindView<FLTextView>(IdRes.callToActionView)
    private val vastCallToActionButton by bindView<TextView>(IdRes.vastCallToActionButton)
    private val vastLabel by bindView<TextView>(IdRes.vastLabel)
    private val captionTextView by bindView<TextView>(IdRes.captionTextView)
    private val vastFooterLayout by bindView<View>(IdRes.vastFooterLayout)

    // Receives setActive calls with the combined active-and-current-page state.
    private val playbackController: ImpressionTracker = ImpressionTracker(this)

    // One flag per reported playback point, shared with AdHelper.firePlaybackPercent and the
    // full-screen player; it is replaced by the array the player returns.
    private var firedQuartiles: BooleanArray = booleanArrayOf(false, false, false, false, false)

    // Counts AdTracker emissions matching this item's flintAd from onRecycle until onViewed
    // reports the total.
    private val impressionCount: AtomicInteger = AtomicInteger(0)
    private var isCurrentPage = true

    // Position to restore once the player reports Prepared. Only values above zero are applied, so
    // both -1 and 0 mean no seek.
    private var seekPosition: Int = -1

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
    }

    // Called with the time the item was viewed. It reports the loop count for looping videos and
    // restarts them, reports watched time for VAST items when it is over 1, reports the impression
    // count gathered since onRecycle, and then stops counting.
    override fun onViewed(position: Long) {
        if (videoInfo?.metric_values?.loops != null && videoView.visibility == View.VISIBLE) {
            // The loop number reported is completed loops plus one, so a first pass reports 1.
            AdTracker.trackPlayback(videoInfo?.metric_values?.loops, (videoView.getLoopCount() + 1).toLong(), getItem()?.flintAd, false, null, false)
            videoView.restart()
        }
        if (isVast && videoInfo?.metric_values != null) {
            if (videoInfo?.metric_values?.playback_duration != null) {
                val watchedTime = videoView.totalWatchedTime
                if (watchedTime > 1) {
                    AdTracker.trackPlayback(videoInfo?.metric_values?.playback_duration, watchedTime, getItem()?.flintAd, false, null, false)
                }
            }
        }
        feedItem?.adMetricValues?.viewed?.let {
            val impressionCount = impressionCount.get()
            // If no matching emission arrived, the count is 0 and null is sent instead of 0.
            AdTracker.trackViewed(it, position, null, if (impressionCount != 0) impressionCount else null, false)
        }
        impressionSubscription?.dispose()
        impressionSubscription = null

        // Non-VAST sessions are ended here and a new one is created for the next showing; VAST
        // sessions end on detach instead.
        if (!isVast) {
            verificationSession?.end()
            initVerificationScripts()
        }
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): VideoAdItemView {
        return this
    }

    private val bufferingListener: MediaPlayer.OnBufferingUpdateListener

    init {

        // Marks the verification session as buffered only once the player reports 100 percent or
        // more.
        bufferingListener = MediaPlayer.OnBufferingUpdateListener { mp, percent ->
            if (percent >= 100) {
                verificationSession?.setBuffered(true)
            }
        }
    }

    // Order matters here. isVast must be set before applyTheme and bindViews, which branch on it,
    // and the verification session is created after the item is stored because it reads the item's
    // flintAd.
    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        videoInfo = item.videoInfo
        isVast = this.feedItem?.vast != null

        applyTheme()
        if (isVast) {
            // The VAST footer stays invisible until the player reaches Playing, Stopped or Paused,
            // or the fallback image shows.
            vastFooterLayout.visibility = View.INVISIBLE
        } else if (item.reason?.text != null) {
            promotedLabel.text = item.reason.text
        } else {
            promotedLabel.text = context.getString(StringRes.promotedLabelDefault)
        }
        bindViews()

        initVerificationScripts()

        videoView.setOnBufferingUpdateListener(bufferingListener)
        tag = item
    }

    override fun canScroll(i: Int): Boolean {
        return false
    }

    fun isAdLoaded(): Boolean {
        return false
    }

    // Ends the current session, restarts it for non-VAST items and starts a fresh impression
    // count. The subscription is disposed in onViewed.
    fun onRecycle() {
        verificationSession?.end()
        if (!isVast) {
            verificationSession?.start()
        }
        impressionCount.set(0)
        impressionSubscription = AdTracker.observeAds()
                .doOnNext { flintAd ->
                    if (flintAd == feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }
                .subscribe()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // videoUrl is set only after the first onMeasure. Once it is set, each later
        // network-available event restarts playback, and bindToView ties the subscription to this
        // view.
        if (videoUrl != null) {
            bindToView(FlipboardManager.instance.networkManager.networkEvents
                    .filter { networkStatus -> networkStatus is NetworkAvailableEvent },
                    this).subscribe { _ -> videoView.play() }
        }
    }

    override fun onDetachedFromWindow() {
        // VAST sessions end when the view leaves the window; non-VAST sessions end in onViewed and
        // onRecycle instead.
        if (isVast) {
            verificationSession?.end()
        }

        super.onDetachedFromWindow()
    }

    public override fun onFinishInflate() {
        super.onFinishInflate()

        applyTheme()

        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Player state drives the controls. Preparing shows the spinner, and Playing, Stopped or
        // Paused hide it and show the controls for the mode. Error logs the failure and swaps to
        // the poster when one exists, and Prepared applies a pending seek once.
        videoView.videoStateObservable
                .doOnNext { state ->
                    when (state.state) {
                        FLFlippableVideoView.VideoState.Error -> {
                            logNonFatal(IllegalStateException("Error playing video"))
                            feedItem?.posterImage?.let {
                                showFallbackImage()
                            }
                        }
                        FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                        FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Paused -> updateControlsVisibility()
                        FLFlippableVideoView.VideoState.Prepared -> {
                            if (seekPosition > 0) {
                                videoView.seekTo(seekPosition)
                                // Reset so the same position is not applied again on the next
                                // prepare.
                                seekPosition = -1
                            }
                        }
                    }
                }
                .subscribe(EditionChangedEvent())
    }

    // Uses the sizes from onMeasure. l and r are the padded horizontal bounds used for text
    // blocks, while the video frame spans the full width.
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val l = paddingLeft
        val r = width - paddingRight

        val height = bottom - top

        if (isVast) {
            if (isVertical) {
                // In vertical mode the video frame fills the view and the footer is laid over it
                // along the bottom padding.
                placeAtBottom(vastFooterLayout, height - paddingBottom, l, r, Gravity.CENTER_VERTICAL)
                placeAt(videoFrame, 0, 0, width, Gravity.CENTER)
            } else if (!isBlend) {
                val totalHeight = videoView.measuredHeight + vastFooterLayout.measuredHeight
                // Video and footer are centred together as one block; for example, height 1000,
                // video 600 and footer 200 give top1 = 100.
                val top1 = (height - totalHeight) / 2
                placeAt(videoFrame, top1, 0, width, Gravity.CENTER)
                // The footer sits under the visible picture rather than under the frame. With a
                // measured height of 600 and scaledHeight 400, the picture is centred with a gap
                // of 100 on each side, so the footer goes at top1 + 600 - 100 = top1 + 500.
                placeAt(vastFooterLayout, top1 + videoView.measuredHeight - (videoView.measuredHeight - videoView.scaledHeight) / 2, 0, width, Gravity.CENTER)
            } else {
                //Vast blend item
                val padding = resources.getDimensionPixelSize(ViewResourceIds.vastBlendPadding)
                val bottomPadding = resources.getDimensionPixelSize(ViewResourceIds.vastBlendVerticalPadding)
                // Blend padding is applied during layout. The label, frame and footer are then
                // stacked downward from a centred top, and each placeAt return advances the
                // running top.
                setPadding(padding, bottomPadding, padding, bottomPadding)
                vastFooterLayout.setPadding(0, padding, 0, 0)
                var contentHeight = (videoFrame.measuredHeight
                        + vastFooterLayout.measuredHeight)
                if (promotedLabel.visibility != View.GONE) {
                    contentHeight += promotedLabel.measuredHeight
                }
                // Centres the stacked content; the label height counts only while the label is
                // visible.
                val contentTop = ((height - contentHeight) / 2).toFloat()
                var top1 = contentTop
                top1 += placeAt(promotedLabel, top1.toInt(), 0, width, Gravity.CENTER_VERTICAL)
                top1 += placeAt(videoFrame, top1.toInt(), 0, width, Gravity.CENTER)
                placeAt(vastFooterLayout, top1.toInt(), 0, width, Gravity.CENTER)
            }
        } else {
            // In non-VAST mode the label sits at the top. Vertical videos fill the view with the
            // text laid over it above the bottom inset, while landscape videos stack the frame
            // under the label and the text under the frame.
            placeAt(promotedLabel, 0, l, r, 0)
            if (isVertical) {
                placeAtBottom(videoText, height - resources.getDimensionPixelSize(ViewResourceIds.videoTextBottomInset), l, r, Gravity.CENTER_VERTICAL)
                placeAt(videoFrame, 0, 0, width, Gravity.CENTER)
            } else {
                placeAt(videoText, heightOf(promotedLabel) + heightOf(videoFrame), l, r, Gravity.CENTER_VERTICAL)
                placeAt(videoFrame, promotedLabel.bottom, 0, width, Gravity.CENTER)
            }
        }
    }

    @SuppressLint("DrawAllocation")
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val pixelsWide = View.MeasureSpec.getSize(widthMeasureSpec)
        val pixelsHigh = View.MeasureSpec.getSize(heightMeasureSpec)
        // Only the first creative's linear media files are considered. VastUtils picks one, and a
        // null result falls back to videoInfo and the poster below.
        val mediaFileList: List<MediaFile>? = feedItem?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
        val best = VastUtils.pickMediaFile(mediaFileList)

        // Orientation, URL, click wiring and colours are recomputed only when the offered size
        // differs from the last measured size, so repeated measures at one size do not reload the
        // video.
        if (pixelsWide != measuredWidth || pixelsHigh != measuredHeight) {

            isVertical = isVerticalVideo(best, pixelsWide, pixelsHigh)
            videoUrl = getVideoUrl(best)
            // VAST video is cropped only when vertical; plain video is cropped only when
            // landscape.
            videoView.cropToFit = if (isVast) isVertical else !isVertical

            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, Drawables.videoForeground)
            }
            videoUrl?.let {
                videoView.setVideoUrl(it)
            } ?: run {
                logNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }

            bindClickListeners()
            applyVastColors()
        }

        measureChildView(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildView(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)

        // Space left for the label and the video once the footer is taken out.
        var remainingSpace = pixelsHigh - vastFooterLayout.measuredHeight

        if (isVast) {
            //hide promoted label if there is not enough space for it plus the video (assumed to be similar size), *1.6 for safety margin
            if ((remainingSpace - promotedLabel.measuredHeight) * 1.6 > pixelsHigh && feedItem?.title != null) {
                promotedLabel.text = feedItem?.title
            } else {
                promotedLabel.visibility = View.GONE
            }
        }
        if (promotedLabel.visibility != View.GONE) {
            remainingSpace -= promotedLabel.measuredHeight
        }

        var finalWidth = 0
        var finalHeight = 0
        var tight = false
        // 80% of the remaining space, which caps the size of square non-VAST video.
        val ninetyPercentHeight = (remainingSpace * .8).toInt()
        when {
            isVertical -> {
                finalWidth = pixelsWide
                finalHeight = pixelsHigh
            }
            isBlend -> {
                finalHeight = remainingSpace
                finalWidth = pixelsWide
            }
            !isVast -> {
                // Plain landscape video is square. With remainingSpace 1000 the cap is 800, so a
                // 900-wide view is tight and gets an 800×800 frame, while a 700-wide view gets
                // 700×700.
                tight = pixelsWide > ninetyPercentHeight
                finalWidth = if (tight) ninetyPercentHeight else pixelsWide
                finalHeight = finalWidth
            }
            else -> {
                // VAST landscape video keeps the file's aspect ratio at full width, capped by the
                // space left. A 1920×1080 file in a 1000-wide view gives min(562, remainingSpace);
                // with no file the ratio is 1.
                val videoAspectRatio = if (best != null) best.width.toFloat() / best.height else 1f
                finalWidth = pixelsWide
                finalHeight = Math.min((pixelsWide / videoAspectRatio).toInt(), remainingSpace)
            }
        }

        // Text is measured before the height check below, because that check adds the text height.
        layoutVideoText(tight, widthMeasureSpec, remainingSpace)

        val widthSpec = View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY)
        var heightSpec: Int
        when {
            // If video plus text plus label would not fit, the text is measured again with the
            // tight sizes and the video takes whatever remains after the text and footer.
            !isVertical && pixelsHigh <= finalHeight + videoText.measuredHeight + promotedLabel.measuredHeight -> {
                layoutVideoText(true, widthMeasureSpec, remainingSpace)
                finalHeight = remainingSpace - videoText.measuredHeight - vastFooterLayout.measuredHeight
                heightSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
            }
            else -> {
                heightSpec = View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY)
            }
        }

        measureChildView(videoFrame, widthSpec, heightSpec)

        // The view itself always takes the full offered size.
        setMeasuredDimension(pixelsWide, pixelsHigh)
    }

    // Prefers the media file's URI, then the poster's videoURL.
    private fun getVideoUrl(media: MediaFile?): String? {
        if (media?.uri != null) {
            return media.uri
        }
        feedItem?.posterImage?.videoURL?.let {
            return it
        }
        return null
    }

    private fun applyVastColors() {
        // Blend colours apply only to landscape blend items, matching the condition in applyTheme.
        if (isBlend && !isVertical) {
            val color = ViewUtils.getColor(context, ColorRes.vastText)
            vastCallToActionButton.setTextColor(color)
            vastCallToActionButton.setBackgroundResource(DrawableResourceIds.vastCtaBackground)
            vastLabel.setTextColor(ViewUtils.getColor(context, ColorRes.vastText))
            captionTextView.setTextColor(ViewUtils.getColor(context, ColorRes.defaultText))
        }
    }

    // Only plain items show title and description text. tight selects the Large dimension set and
    // otherwise the Small one, and the text block is measured with the remaining height as an
    // UNSPECIFIED hint.
    private fun layoutVideoText(tight: Boolean, widthMeasureSpec: Int, remainingSpace: Int) {
        if (!isVast) {
            val titleSize: Int
            val descriptionSize: Int
            val horizontalPadding: Int
            val verticalPadding: Int
            if (tight) {
                titleSize = resources.getDimensionPixelSize(ViewResourceIds.titleTopLarge)
                descriptionSize = resources.getDimensionPixelSize(ViewResourceIds.descriptionTopLarge)
                horizontalPadding = resources.getDimensionPixelSize(ViewResourceIds.horizontalPaddingLarge)
                verticalPadding = resources.getDimensionPixelSize(ViewResourceIds.verticalPaddingLarge)
            } else {
                titleSize = resources.getDimensionPixelSize(ViewResourceIds.titleTopSmall)
                descriptionSize = resources.getDimensionPixelSize(ViewResourceIds.descriptionTopSmall)
                horizontalPadding = resources.getDimensionPixelSize(ViewResourceIds.horizontalPaddingSmall)
                verticalPadding = resources.getDimensionPixelSize(ViewResourceIds.verticalPaddingSmall)
            }
            title.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, titleSize)
            description.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            callToActionView.setTextSizeCompat(TypedValue.COMPLEX_UNIT_PX, descriptionSize)
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            measureChildView(videoText, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(remainingSpace,
                    View.MeasureSpec.UNSPECIFIED))
        }
    }

    // A 1080×1920 file has a ratio of 1.78 > 1 and is vertical. A 1920×1080 file (ratio 0.5625) in
    // a 1000×600 view (ratio 0.6) differs by 0.0375 < 0.2, so it is also treated as vertical.
    // Blend items with a file are never vertical, and without a file videoInfo.vertical decides.
    private fun isVerticalVideo(best: MediaFile?, pixelsWide: Int, pixelsHigh: Int): Boolean {
        if (best != null) {
            if (!isBlend) {
                val ratio = best.height.toFloat() / best.width
                if (ratio > 1f || Math.abs(pixelsHigh.toFloat() / pixelsWide - ratio) < .20f) return true
            }
        } else {
            val info = videoInfo
            if (info != null && info.vertical) {
                return true
            }
        }
        return false
    }

    private fun bindClickListeners() {
        // A VAST item with a video opens the full-screen player on a tap anywhere. Plain items
        // split taps between the video frame, which opens the video player, and the rest of the
        // view, which opens the click URL.
        if (isVast && videoUrl != null) {
            //Vast click handling for video
            setOnClickListener { _ ->
                if (FlipboardManager.instance.networkManager.isConnected) {
                    videoView.pause()
                    val duration = videoView.duration
                    // A position within 500 of the end counts as finished, so the full-screen
                    // player starts from the beginning (-1) instead.
                    val atEnd = duration - videoView.getCurrentPosition() < 500
                    seekPosition = if (duration > 0 && !atEnd) videoView.getCurrentPosition() else -1
                    VideoLauncher.launchVideoAd(activityFromView(this@VideoAdItemView), this@VideoAdItemView,
                            feedItem, videoUrl,
                            videoInfo?.metric_values,
                            isVertical,
                            seekPosition,
                            firedQuartiles,
                            section) { intent ->
                        if (intent != null) {
                            val extras = intent.extras
                            if (extras != null) {
                                // Results from the full-screen player replace the quartile flags
                                // and the resume position. A missing seek key yields 0, which the
                                // Prepared handler ignores.
                                extras.getBooleanArray("video_fired_imp")?.let { firedQuartiles = it }
                                seekPosition = extras.getInt("vast_seek_to")
                            }
                        }
                    }
                    AdHelper.fireTapToExpandTracking(feedItem?.adMetricValues, feedItem?.flintAd, verificationSession, VastUtils.getTrackingUrls(feedItem?.vast), false)
                } else {
                    Toast.makeText(context, StringRes.noNetworkToast, Toast.LENGTH_SHORT).show()
                }
            }
            // Each progress update forwards the percentage together with the shared flags. At 100,
            // the play button is shown through runWhenReady.
            videoView.setDurationCallback { progressPercentage ->
                AdHelper.firePlaybackPercent(feedItem, progressPercentage, videoInfo?.metric_values, verificationSession, videoView.getDuration().toFloat(), context, VastUtils.getTrackingUrls(feedItem?.vast), firedQuartiles, verificationComplete = false, viewVisible = isActive)
                if (progressPercentage == 100) {
                    FlipboardManager.instance.runWhenReady { playButton.visibility = View.VISIBLE }
                }
            }
            // The play button replays the inline video and hides itself.
            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()
            }
        } else {
            videoUrl?.let {
                // Set only when a URL exists. Tapping the frame opens videoInfo's video, if there
                // is one, and records tap-to-expand with no verification session or VAST URLs.
                videoFrame.setOnClickListener {
                    videoInfo?.let {
                        VideoLauncher.launchVideo(context, it, section)
                    }
                    AdHelper.fireTapToExpandTracking(feedItem?.adMetricValues, feedItem?.flintAd, null, null, false)
                }
            }

            // The root view and the text block share one click action: record the click, then open
            // sourceURL.
            val clickListener = View.OnClickListener {
                AdTracker.trackClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                AdTracker.openClickUrl(activityFromView(this@VideoAdItemView), section, feedItem?.flintAd, feedItem?.sourceURL)
            }
            setOnClickListener(clickListener)
            videoText.setOnClickListener(clickListener)
        }
    }

    /**
     * Updates title, caption, and CTA button text
     */
    private fun bindViews() {
        feedItem?.let {
            if (isVast) {
                // VAST videos do not loop; after the end, the duration callback shows the play
                // button.
                videoView.setLooping(false)
                ViewUtils.setTextOrGone(vastLabel, it.reason?.text)
                ViewUtils.setTextOrGone(captionTextView, it.caption)
                ViewUtils.setTextOrGone(vastCallToActionButton, it.cta_text ?: it.callToActionText)
                vastCallToActionButton.setOnClickListener {
                    // Saves the current position so the Prepared handler can seek back to it; -1
                    // when the duration is unknown.
                    seekPosition = if (videoView.getDuration() <= 0) -1 else videoView.getCurrentPosition()
                    AdTracker.trackClick(feedItem?.clickValue, VastUtils.getClickTrackingUrls(feedItem?.vast), feedItem?.flintAd, false)
                    AdTracker.openClickUrl(activityFromView(this@VideoAdItemView), section, feedItem?.flintAd, VastUtils.getClickThroughUrl(feedItem?.vast))
                }
            } else {
                title.text = it.title
                description.text = it.description
                // cta_text takes precedence, with callToActionText as the fallback; the view is
                // hidden when both are missing.
                ViewUtils.setTextOrGone(callToActionView, it.cta_text ?: it.callToActionText)
            }
        }
    }

    // Replaces the player with the poster's medium image and shows the same controls as
    // updateControlsVisibility: the footer for VAST, the play button for plain items.
    private fun showFallbackImage() {
        ImageManager.create(context)
                .load(feedItem?.posterImage?.mediumURL)
                .into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    private fun updateControlsVisibility() {
        if (isVast) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    private fun applyTheme() {
        var textColor: Int
        var backgroundColor: Int
        // Landscape blend items use fixed theme colours and the bold typeface. Other items take
        // their own text and background colours, defaulting to the default text colour and black.
        if (isBlend && !isVertical) {
            textColor = ViewUtils.getColor(context, ColorRes.defaultText)
            backgroundColor = ViewUtils.getColor(context, ColorRes.blendBackground)
            title.typeface = FlipboardManager.instance.getTypeface("bold")
        } else {
            textColor = feedItem?.textColor?.let { ColorResolver.parseColor(it) } ?: ViewUtils.getColor(context, ColorRes.defaultText)
            backgroundColor = feedItem?.backgroundColor?.let { ColorResolver.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.typeface
        }
        title.setTextColor(textColor)
        description.setTextColor(textColor)
        callToActionView.setTextColor(textColor)
        promotedLabel.setTextColor(textColor)
        videoFrame.setBackgroundColor(backgroundColor)
        videoView.setBackgroundColor(backgroundColor)
        setBackgroundColor(backgroundColor)
    }

    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    override fun setActive(isActive: Boolean): Boolean {
        // An item is active only while it is also on the current page.
        val shouldBeActive = isActive && isCurrentPage
        playbackController.setActive(shouldBeActive)
        if (this.isActive != shouldBeActive) {
            this.isActive = shouldBeActive
        }
        return shouldBeActive
    }

    // The theme is reapplied at once; measuring and layout read isBlend on their next pass.
    fun setBlend(blend: Boolean) {
        isBlend = blend
        applyTheme()
    }

    // Creates a session only when the item's flintAd has verification scripts. VAST sessions
    // measure the video view, while plain ones measure the whole item.
    fun initVerificationScripts() {
        getItem()?.flintAd?.vendor_verification_scripts?.let {
            verificationSession = VideoAdSession.create(if (isVast) videoView else this, context, it)
        }
    }
}
