/*
 * Shows a follow control that flips between a follow label and a following icon for one Section,
 * and turns taps into follow, unfollow, login or personalize flows on the shared user. Each inner
 * view's tap calls setFollowing, which either hands the request to an external handler set through
 * setOnFollowButtonClicked or walks a fixed chain of account, login, minimum-follows, follow and
 * unfollow checks, then notifies the listener stored by setOnClickListener. setSection must be
 * called before taps do anything. Unless an external handler is set, the flipper shows the
 * section's isFollowedAuthor state when the section is set or the view attaches, and afterwards
 * through FollowingChanged events from the user's event bus.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.TopicFeedFragment
import flipboard.activities.TopicItem
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.PersonalizeUsageLogger
import flipboard.io.SectionRequests
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import resources.AnimRes
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import app.ui.FlipboardLauncher
import app.ui.LoginUtil
import app.ui.SnackbarHelper
import util.activityFromView
import util.bindToView
import util.ColorResolver
import util.StringFormatter
import util.ViewUtils

/** What the minimum-follows check reads: the section is followed, so the tap unfollows it (the feed's pages are [Section.hasMore]()). */
private val Section.hasMore get() = isFollowing

class FollowButton : FrameLayout {
    private val followButton: TextView by ViewBinders.bindView(this, IdRes.follow_button)
    private val followingButton: FLChameleonImageView by ViewBinders.bindView(this, IdRes.following_button)
    private val followingButtonFlipper: ViewFlipper by ViewBinders.bindView(this, IdRes.following_button_flipper)
    /**
     * Null until setSection; while null, setFollowing returns at once and a tap only reaches
     * clickListener.
     */
    private var section: Section? = null
    /**
     * Receives this FollowButton, not the inner view, after each inner tap; set through the
     * overridden setOnClickListener.
     */
    private var clickListener: View.OnClickListener? = null
    /**
     * Invoked just before the personalize sheet opens after a follow.
     */
    var onShowPersonalizeSheet: (() -> Unit)? = null
    /**
     * Passed to the user's follow and unfollow calls; feedId below goes only to follow.
     */
    var ad: Ad? = null
    var feedId: String? = null

    private var requireAccount = false
    /**
     * When set, setFollowing calls it with the section and the requested state, flips the flipper
     * itself and skips every built-in check; it also stops the flipper from syncing to
     * isFollowedAuthor.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    /**
     * Source tag passed to follow, unfollow, login and section opening; the login dialog branch
     * passes its own literal instead.
     */
    var from = "follow_button"

    // The Kotlin callers' form of the setter (the JVM name keeps it apart from the property's)
    @JvmName("setFromValue")
    fun setFrom(from: String) {
        this.from = from
    }

    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching the inflated layout to this frame is what lets the bound child views resolve.
        inflater.inflate(LayoutRes.follow_button, this, true)
        // The follow label asks to follow and the following icon asks to unfollow; in both, the
        // outer listener runs after setFollowing, even when setFollowing returned early.
        followButton.setOnClickListener { view ->
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener { view ->
            setFollowing(false)
            clickListener?.onClick(this)
        }
        // Both flipper animations are loaded from the application context held by
        // FlipboardManager.
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_out)
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutRes.follow_button, this, true)
        followButton.setOnClickListener { view ->
            setFollowing(true)
            clickListener?.onClick(this)
        }
        followingButton.setOnClickListener { view ->
            setFollowing(false)
            clickListener?.onClick(this)
        }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimRes.flipper_out)
    }

    /**
     * The unfollow happens only on confirm, with the section's unfollow ad metrics; cancel has no
     * callback here.
     */
    private fun showUnfollowConfirmation(section: Section) {
        val alertDialog = AlertDialogFragment()
        alertDialog.setTitle(StringRes.unfollow_confirmation_title)
        alertDialog.setMessageText(StringFormatter.format(resources.getString(StringRes.unfollow_confirmation_message), section.displayTitle))
        alertDialog.setPositiveButton(StringRes.unfollow)
        alertDialog.setNegativeButton(StringRes.cancel)
        alertDialog.callback = object : DialogCallback() {
            override fun onConfirm(dialog: DialogFragment) {
                FlipboardManager.instance.user.unfollow(section, true, from, section.adMetrics?.unfollow, ad)
                SnackbarHelper.showRes(this@FollowButton, context, StringRes.unfollowed_message, Snackbar.LENGTH_SHORT)
            }
        }
        alertDialog.show(activityFromView(this), "unfollow_confirmation")
    }

    /**
     * Branch order matters: account and login checks come before the minimum-follows check, which
     * comes before the actual follow or unfollow. The built-in branches don't flip the flipper; it
     * changes when a FollowingChanged event arrives.
     */
    private fun setFollowing(isFollowing: Boolean) {
        val currentSection = section ?: return // Section determines if the button is follow or unfollow
        // With an external handler the flipper is flipped right away, since the event subscription
        // ignores events while a handler is set.
        onFollowButtonClicked?.let { onFollowButtonClicked ->
            onFollowButtonClicked(currentSection, isFollowing)
            setFlipperFollowing(followingButtonFlipper, isFollowing)
            return
        }
        // Briefing Plus users who need an account open the section instead of following from here.
        if (isFollowing && requireAccount && FlipboardManager.instance.user.isBriefingPlus) {
            FlipboardLauncher.openSection(activityFromView(this), currentSection.toValidSectionLink(), false, from, navFrom = "briefing_plus_follow")
        } else if (isFollowing && LoginUtil.canLogin() && requireAccount) {
            // After a successful login setFollowing runs again with the same request, going
            // through the chain from the top.
            AccountLoginActivity.startLogin(activityFromView(this), from, TopicItem(currentSection.displayTitle)) { if (it.isSuccess) setFollowing(isFollowing) }
        } else if (currentSection.isProfile && !FlipboardManager.instance.user.isSignedIn) {
            val alertDialog = AlertDialogFragment()
            alertDialog.setTitle(StringRes.login_required_title)
            alertDialog.setMessage(StringRes.login_required_message)
            alertDialog.setPositiveButton(StringRes.log_in)
            alertDialog.setNegativeButton(StringRes.cancel)
            alertDialog.callback = object : DialogCallback() {
                override fun onConfirm(dialog: DialogFragment) {
                    AccountLoginActivity.startLogin(activityFromView(this@FollowButton), "follow_button", TopicFeedFragment(currentSection.displayTitle)) { if (it.isSuccess) setFollowing(isFollowing) }
                }
            }
            alertDialog.show(activityFromView(this).supportFragmentManager, "login")
        } else if (currentSection.hasMore && FlipboardManager.instance.user.followedSections.size <= 2) {
            activityFromView(this).toaster().show(context.getString(StringRes.minimum_follows_message))
        } else if (isFollowing) {
            // The personalize check runs in the follow callback with the section it hands back;
            // the snackbar shows straight away, not after that callback.
            FlipboardManager.instance.user.follow(currentSection, true, true, from, currentSection.adMetrics?.follow, ad, feedId) { section -> tryShowPersonalizeSheet(section) }
            SnackbarHelper.show(this, StringFormatter.format(context.getString(StringRes.followed_message), currentSection.displayTitle), Snackbar.LENGTH_SHORT)
        } else {
            // The section is marked pending unfollow as soon as the dialog is shown, before the
            // user answers.
            showUnfollowConfirmation(currentSection)
            FlipboardManager.instance.user.markPendingUnfollow(currentSection)
        }
    }

    /**
     * Switches both inner views between the inverted and default background and color sets;
     * calling it with the other value switches back.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(DrawableResourceIds.follow_button_background_inverted)
            followButton.setTextColor(ViewUtils.getColor(context, ColorRes.follow_text_inverted))
            followingButton.setBackgroundResource(DrawableResourceIds.following_button_background_inverted)
            followingButton.setDefaultColorResource(ColorRes.following_icon_inverted)
        } else {
            followButton.setBackgroundResource(DrawableResourceIds.follow_button_background)
            followButton.setTextColor(ViewUtils.getColor(context, ColorRes.follow_text))
            followingButton.setBackgroundResource(DrawableResourceIds.following_button_background)
            followingButton.setDefaultColorResource(ColorRes.following_icon)
        }
    }

    /**
     * Authors get a centered icon, others pin it to the end edge; the cast needs the icon's layout
     * params to be FrameLayout params.
     */
    fun setFollowingGravity(isAuthor: Boolean) {
        val params = followingButton.layoutParams as FrameLayout.LayoutParams
        params.gravity = if (isAuthor) Gravity.CENTER else Gravity.END or Gravity.CENTER_VERTICAL
        followingButton.layoutParams = params
    }

    /**
     * Child 1 is the following state and child 0 the follow state; the child is only set when it
     * differs from the shown one.
     */
    fun setFlipperFollowing(flipper: ViewFlipper, isFollowing: Boolean) {
        if (isFollowing && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!isFollowing && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    /**
     * Opens the personalize sheet only for topic feeds, signed-out users and while the favorite
     * count is under the configured maximum; e.g. with a maximum of 5 and 5 favorites it does
     * nothing.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        if (section.isTopicFeed && !FlipboardManager.instance.user.isSignedIn && SectionRequests.instance.favoriteCount() < AppConfig.instance.maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.showPersonalize(activityFromView(this), section, UsageEvent.MethodEventData.personalize, "follow_button",
                    StringRes.personalize_title, StringRes.personalize_message) { logAdded -> PersonalizeUsageLogger.log(activityFromView(this), section, "follow_button", logAdded) }
        }
    }

    /**
     * Reads the section's current state on each attach, again only when no external handler is
     * set.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            if (onFollowButtonClicked == null) {
                // Check if section is followed
                setFlipperFollowing(followingButtonFlipper, it.isFollowedAuthor)
            }
        }
        // Skipped in the layout editor. The stream is bound to this view and scheduled through
        // ViewUtils; only events whose section matches this button's remote id update the flipper,
        // and only while no external handler is set.
        if (!isInEditMode) {
            ViewUtils.scheduled(bindToView<FollowingChanged>(User2.eventBus.events().filter { it is FollowingChanged }.map { it as FollowingChanged }, this))
                    .doOnNext { followingChanged ->
                        val section = followingChanged.section
                        val followButtonClicked = onFollowButtonClicked
                        if (followButtonClicked == null) {
                            val currentSection = this@FollowButton.section
                            if (currentSection != null && currentSection.matchesRemoteId(section.remoteId)) {
                                setFlipperFollowing(followingButtonFlipper, section.isFollowedAuthor)
                            }
                        }
                    }
                    .subscribe()
        }
    }

    /**
     * The JVM name keeps this apart from the generated setter of the public feedId property.
     */
    @JvmName("setFeedIdValue")
    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Stores the listener instead of attaching it to the frame, so it fires only from the inner
     * views' taps.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    /**
     * Sign-in state is read only when this is called: signed-in users get a fixed width and, with
     * an account required, the icon and account label; others wrap content with the plain label.
     */
    fun setRequireAccount(isRequire: Boolean) {
        requireAccount = isRequire
        val layoutParams = followButton.layoutParams
        layoutParams.width = if (FlipboardManager.instance.user.isSignedIn) {
            resources.getDimensionPixelOffset(ViewResourceIds.follow_button_width)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        if (FlipboardManager.instance.user.isSignedIn && isRequire) {
            val facebook = ViewUtils.getDrawable(activityFromView(this), DrawableResourceIds.follow_icon)
            facebook.setColorFilter(ColorResolver.resolve(context, ColorRes.follow_icon_tint))
            // The icon is drawn at 65% of its size, truncated: a 48 by 48 icon gets bounds of 31
            // by 31.
            facebook.setBounds(0, 0, (facebook.intrinsicWidth * 0.65).toInt(), (facebook.intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(facebook, null, null, null)
            followButton.setText(StringRes.follow_with_account)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(StringRes.follow)
        }
    }

    /**
     * Unless an external handler is set, the flipper shows the section's isFollowedAuthor state at
     * once.
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            // Check if section is followed
            setFlipperFollowing(followingButtonFlipper, section.isFollowedAuthor)
        }
    }

}
