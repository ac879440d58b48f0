/*
 * Shows a profile header inside an AppBarLayout: a card pinned at the top, then the avatar, name,
 * username/followers row and bio stacked vertically. It is filled either from the signed-in
 * account or from a section's profile link. onMeasure sets the collapse range and the collapsed
 * avatar scale, and onLayout sets the avatar's collapsed translation. The offset listener reads
 * those values, so it needs at least one measure and layout pass to have run. As the app bar
 * collapses, the avatar shrinks and slides onto a placeholder slot inside the minimumHeight band.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout

import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewResourceIds

import app.ui.ImageManager

import flipboard.gui.ItemLayoutBase
import flipboard.gui.bindView
import flipboard.gui.lazyResource
import flipboard.gui.section.CoverUtils
import flipboard.model.Image
import flipboard.service.Section
import flipboard.service.FlipboardManager
import util.ViewUtils

import kotlin.math.min

class ProfileHeaderView(
        context: Context,
        attrs: AttributeSet
) : ItemLayoutBase(context, attrs) {

    private val avatarImageViewPlaceholder: View by bindView(IdRes.profileHeaderAvatarPlaceholder)
    private val avatarImageView: ImageView by bindView(IdRes.profileHeaderAvatar)

    private val cardView by bindView<View>(IdRes.profileHeaderCard)

    private val nameTextView: TextView by bindView(IdRes.profileHeaderName)
    private val usernameAndFollowersCountLayout: View by bindView(IdRes.profileHeaderUsernameAndFollowersCount)
    private val usernameTextView: TextView by bindView(IdRes.profileHeaderUsername)
    private val followersCountSeparatorView: View by bindView(IdRes.profileHeaderFollowersCountSeparator)
    private val followersCountTextView: TextView by bindView(IdRes.profileHeaderFollowersCount)
    private val bioTextView: TextView by bindView(IdRes.profileHeaderBio)

    private val profileAvatarSize by lazyResource(ViewResourceIds.profileAvatarSize)
    private val profileButtonsIconSize by lazyResource(ViewResourceIds.profileButtonsIconSize)
    private val verifiedIconPadding by lazyResource(ViewResourceIds.verifiedIconPadding)

    private val appBarOffsetListener = AppBarOffsetListener()

    /**
     * Equals minimumHeight minus measuredHeight, so it is negative whenever the header is taller
     * than its minimum; dividing the app bar's negative offsets by it gives a positive progress
     * value.
     */
    private var collapseRange = 0.0f

    /**
     * Pixel offsets that move the unscaled avatar so its centre lands on the placeholder's centre;
     * written in onLayout.
     */
    private var avatarTranslationX = 0
    private var avatarTranslationY = 0

    /**
     * Scale of the fully collapsed avatar, from onMeasure; 1 until a measure sees a non-zero
     * avatar width.
     */
    private var avatarScale = 1.0f

    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    /**
     * The click lambdas read the listener properties at click time, so listeners assigned after
     * construction still take effect.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.profile_header, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    fun bindAccount(context: Context) {
        // With no account, the default avatar gets a null name, while the name text shows the
        // fallback string instead.
        val account = FlipboardManager.instance.userState.getAccount("flipboard")
        val avatarUrl: String?
        val name: String?
        val username: String?
        val bio: String?
        if (account != null) {
            avatarUrl = account.avatarUrl
            name = account.name
            username = "@${account.username}"
            bio = account.userService?.profileSection?.description
        } else {
            avatarUrl = null
            name = context.getString(StringRes.profileNameFallback)
            username = null
            bio = null
        }
        val defaultAvatar = CoverUtils.createDefaultAvatar(context, account?.name, profileAvatarSize)
        if (avatarUrl != null) {
            // The generated default avatar stays visible as a placeholder until the remote image
            // loads into the view.
            ImageManager.create(context)
                    .requestBuilder()
                    .placeholder(defaultAvatar)
                    .load(avatarUrl)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        ViewUtils.bindText(nameTextView, name)
        ViewUtils.bindText(usernameTextView, username)
        ViewUtils.bindText(bioTextView, bio)
    }

    fun bindSection(section: Section) {
        val name = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val avatar: Image?
        val verifiedType: String?
        val username: String?
        val bio: String?
        if (profileSectionLink != null) {
            avatar = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            username = "@${profileSectionLink.username}"
            bio = profileSectionLink.description
        } else {
            avatar = null
            verifiedType = null
            username = null
            bio = null
        }

        val defaultAvatar = CoverUtils.createDefaultAvatar(context, name, profileAvatarSize)
        if (avatar != null) {
            ImageManager.create(context)
                    .requestBuilder()
                    .placeholder(defaultAvatar)
                    .load(avatar)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(defaultAvatar)
        }

        ViewUtils.bindText(nameTextView, name)
        // The verified icon goes at the end of the name text, and only when a type is present; a
        // null type leaves the compound drawables as they are.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    DrawableResourceIds.verifiedIcon,
                    0
            )
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        ViewUtils.bindText(usernameTextView, username)
        ViewUtils.bindText(bioTextView, bio)
    }

    /**
     * The listener is registered only when the direct parent is an AppBarLayout, so in any other
     * parent the header never animates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(appBarOffsetListener)
    }

    /**
     * Removal happens before super so that the parent is still reachable when the listener is
     * unregistered.
     */
    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(appBarOffsetListener)
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        val t = paddingTop
        val r = right - left - paddingRight

        var y = t
        // The card is laid out at the top without taking up vertical space.
        layoutChild(cardView, y, l, r, Gravity.CENTER_HORIZONTAL)
        // Each stacked child advances y by the height it reports, so the order of these calls is
        // the vertical order on screen.
        y += layoutChild(avatarImageView, y, l, r, Gravity.START)
        y += layoutChild(nameTextView, y, l, r, Gravity.START)
        y += layoutChild(usernameAndFollowersCountLayout, y, l, r, Gravity.START)
        y += layoutChild(bioTextView, y, l, r, Gravity.START)

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // The placeholder is placed at the start edge, mirrored in RTL, and centred in the band
        // from 0 to minimumHeight, which is the part that stays visible when collapsed.
        layoutChildAligned(
                child = avatarImageViewPlaceholder,
                startEdge = if (isRtl) r else l,
                topEdge = 0,
                endEdge = minimumHeight,
                alignment = Gravity.CENTER_VERTICAL,
                mirror = isRtl
        )

        // Aligning edges and then shifting by half the width difference makes the centres meet.
        // For example, placeholder left 16 width 40 and avatar left 16 width 100 give 0 + (40 −
        // 100) / 2 = −30, and both centres end up at 36. Scaling about the default centre pivot
        // then keeps the avatar centred.
        avatarTranslationX = if (isRtl) {
            avatarImageViewPlaceholder.right - avatarImageView.right -
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            avatarImageViewPlaceholder.left - avatarImageView.left +
                    (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }

        avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top + (
                (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)
        // The card and the placeholder are left out of the height because they overlap the stacked
        // content.
        val height = heightOf(avatarImageView) +
                heightOf(nameTextView) +
                heightOf(usernameAndFollowersCountLayout) +
                heightOf(bioTextView)
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        )

        // For example, minimumHeight 200 and a measured height of 700 give −500.
        collapseRange = (minimumHeight - measuredHeight).toFloat()

        // The guard avoids dividing by a zero width and keeps the previous scale when the avatar
        // measures to nothing.
        if (avatarImageView.measuredWidth > 0) {
            avatarScale = profileButtonsIconSize / avatarImageView.measuredWidth.toFloat()
        }
    }

    fun setFollowersCount(followersCount: String?) {
        val followersCountHidden = FlipboardManager.instance.userState.followersCountHidden
        // This is only consulted when the global hidden flag is off, where it hides the separator
        // for a null or blank count.
        val hideFollowersCount = followersCountHidden || followersCount == null || followersCount.isBlank()

        if (followersCountHidden) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            followersCountSeparatorView.visibility = if (hideFollowersCount) View.GONE else View.VISIBLE
            ViewUtils.bindText(followersCountTextView, followersCount)
        }
    }

    private inner class AppBarOffsetListener : AppBarLayout.OnOffsetChangedListener {

        override fun onOffsetChanged(
                appBarLayout: AppBarLayout,
                verticalOffset: Int
        ) {
            // Offsetting by the negated scroll offset cancels the header's upward movement, so the
            // card stays fixed on screen.
            cardView.translationY = -verticalOffset.toFloat()

            // The avatar reaches its collapsed state after 40% of the collapse range.
            val avatarState = min(verticalOffset / collapseRange / 0.4f, 1f)
            // The scale is blended between full size and the collapsed scale according to
            // avatarState. With collapseRange −500, an offset of −100 gives 0.2 / 0.4 = 0.5, and
            // any offset of −200 or beyond is capped at 1.
            val avatarScale = ViewUtils.interpolate(avatarState, 1f, this@ProfileHeaderView.avatarScale)

            avatarImageView.scaleX = avatarScale
            avatarImageView.scaleY = avatarScale
            avatarImageView.translationX = avatarTranslationX * avatarState
            // Subtracting the negative offset keeps the avatar pinned against the scroll while it
            // moves toward the placeholder.
            avatarImageView.translationY =
                    avatarTranslationY * avatarState - verticalOffset
        }
    }
}
