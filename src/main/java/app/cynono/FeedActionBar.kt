/*
 * Draws the header bar above a section's feed and places its children by hand. init inflates the
 * layout and caches the child views. onMeasure sizes the back button and the button row first, so
 * the flipboard button and the title get only the width left over. onLayout pins the back button
 * to the start edge and the button row to the end edge, then places either the flipboard button or
 * the title. updateHeader picks between flipboard style and title-with-actions, then hands off to
 * updateFollowAndPersonalizeButtons, which chooses follow, personalize or invite and wires invite
 * to a deep link built on a background coroutine.
 */
package app.cynono

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.branch.DeepLinkData
import app.di.AppEntryPoints
import app.resources.BoolResources
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.ViewResourceIds
import app.settings.BranchSource
import app.ui.ImageManager
import app.ui.TextHelper
import util.activityFromView
import app.ui.getAuthStrippedRemoteId
import app.ui.withHashPrefix
import com.flipboard.branch.BranchRepository
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.ItemLayoutBase
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.LoadingIndicator
import flipboard.service.Section
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import util.ColorResolver
import util.ViewUtils

class FeedActionBar(context: Context) : ItemLayoutBase(context) {
    val backButton: View
    val followButton: FollowButton
    val flipboardButton: View
    val sectionTitleView: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    val overflowButton: View
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    private val buttonsContainer: View
    /**
     * Fetched from the application's entry point in init. Only the invite click handler uses it,
     * to turn invite data into intents to launch.
     */
    private val branchHelper: BranchRepository

    init {
        LayoutInflater.from(context).inflate(LayoutRes.package_action_bar, this)
        // The width matches the parent and the height is fixed by a dimension resource. onMeasure
        // reports exactly the spec sizes, so these params decide the bar's size.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(ViewResourceIds.package_action_bar_height))
        setBackgroundColor(ViewUtils.getThemeColor(context, BoolResources.backgroundColor))

        backButton = findViewById(IdRes.package_action_bar_back_button)

        flipboardButton = findViewById(IdRes.package_action_bar_flipboard_button)
        // The flipboard button's label text and colour are set once here and are never changed by
        // updateHeader.
        flipboardButton.findViewById<TextView>(IdRes.flipboard_button_text).apply {
            text = TextHelper.readMoreText(this.context)
            setTextColor(ViewUtils.getThemeColor(this.context, BoolResources.textPrimary))
        }

        sectionTitleView = findViewById(IdRes.package_action_bar_title)
        // Tints the header icon with the theme's primary text colour, the same colour updateHeader
        // gives the text title.
        sectionTitleView.findViewById<ImageView>(IdRes.header_icon).apply {
            setColorFilter(ColorResolver.createColorFilter(ViewUtils.getThemeColor(sectionTitleView.context, BoolResources.textPrimary)))
        }
        headerTitle = findViewById(IdRes.header_title)
        headerTitleImage = findViewById(IdRes.header_title_image)

        buttonsContainer = findViewById(IdRes.package_action_bar_buttons_container)

        branchHelper = AppEntryPoints.fromApplication(context.applicationContext, BranchSource::class.java).branchInstance
        personalizeButton = findViewById(IdRes.package_action_bar_personalize_button)
        inviteButton = findViewById(IdRes.package_action_bar_invite_button)
        shareButton = findViewById(IdRes.package_action_bar_share_button)
        flipButton = findViewById(IdRes.package_action_bar_flip_button)
        flipComposeButton = findViewById(IdRes.package_action_bar_flip_compose_button)
        followButton = findViewById(IdRes.package_action_bar_follow_button)
        overflowButton = findViewById(IdRes.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val padLeft = paddingLeft
        val padTop = paddingTop
        // width and height are really the right and bottom edges inside the padding, not sizes.
        // They are used below as end coordinates.
        val width = r - l - paddingRight
        val height = b - t - paddingBottom
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // This is the start edge: the inner right edge in RTL and the left padding otherwise.
        val left = if (isRtl) width else padLeft

        val helper = ItemLayoutBase.LayoutHelper
        helper.layoutFromStart(backButton, left, padTop, height, Gravity.CENTER_VERTICAL, isRtl)

        val actionLeft = if (isRtl) padLeft else width
        // actionLeft is the end edge. The result is the end edge offset by the value layoutFromEnd
        // returns for the button row, and it is used below as the limit for where the title may
        // end.
        val flipboardLeft = actionLeft + helper.layoutFromEnd(buttonsContainer, actionLeft, padTop, height, Gravity.CENTER_VERTICAL, isRtl)

        if (flipboardButton.visibility == VISIBLE) {
            // In flipboard style the button is placed within the full padded bounds, not in the
            // gap between the back button and the button row.
            helper.layoutInBounds(flipboardButton, padLeft, padTop, width, height)
        } else {
            // This is half the space left beside the title. For example, with width 1000, padLeft
            // 0 and a 400-wide title it is 300, so a centred title would end at 700 in LTR. If the
            // button row starts at 650, minOf picks 650 and the title ends against the buttons
            // instead. RTL mirrors this with maxOf.
            val leftRightDiff = (width - padLeft - helper.getMeasuredWidthWithMargins(sectionTitleView)) / 2
            // Center the title unless that would overlap the action buttons.
            val actionBarLeft = if (isRtl) maxOf(flipboardLeft, padLeft + leftRightDiff) else minOf(flipboardLeft, width - leftRightDiff)
            helper.layoutFromEnd(sectionTitleView, actionBarLeft, padTop, height, Gravity.CENTER_VERTICAL, isRtl)
        }
    }

    /**
     * Order matters: the back button and the button row are measured first. Their widths with
     * margins are then passed as used width, so the middle views cannot claim that space.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(backButton, widthMeasureSpec, heightMeasureSpec)

        measureView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)

        val helper = ItemLayoutBase.LayoutHelper
        val usedWidth = helper.getMeasuredWidthWithMargins(backButton) + helper.getMeasuredWidthWithMargins(buttonsContainer)

        measureChildWithMargins(flipboardButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * Passes the navigation source on to the follow button. This bar does not read the value
     * itself.
     */
    fun setNavFrom(from: String) {
        followButton.setFrom(from)
    }

    /**
     * The masthead, share and follow decisions use sectionLinkSection when it is given, else
     * sectionForHeader. sectionForHeader's remote id picks the link whose title becomes the
     * subtitle.
     */
    fun updateHeader(sectionForHeader: Section, sectionLinkSection: Section?, sectionLinks: List<ValidSectionLink>?, isFlipboardStyle: Boolean) {
        val section: Section = sectionLinkSection ?: sectionForHeader
        if (isFlipboardStyle) {
            buttonsContainer.visibility = GONE
            sectionTitleView.visibility = GONE
            flipboardButton.visibility = VISIBLE
        } else {
            buttonsContainer.visibility = VISIBLE
            sectionTitleView.visibility = VISIBLE
            flipboardButton.visibility = GONE

            // Set the section title text
            val imageUrl = if (ViewUtils.getThemeBoolean(context, BoolResources.useLightMasthead, false)) section.meta.mastheadLogoLight else section.meta.mastheadLogoDark
            // An image title is used only when the chosen logo exists and has a valid URL.
            // Otherwise the text title is shown and the image is hidden.
            if (imageUrl != null && imageUrl.hasValidUrl()) {
                headerTitle.visibility = GONE
                headerTitleImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageManager.create(headerTitleImage.context).load(imageUrl).fit().into(headerTitleImage)
                headerTitleImage.visibility = VISIBLE
            } else {
                // Example: sectionLinkSection titled "Tech" with a link to the header section
                // titled "Phones" gives "Tech:\nPhones". A link titled "Tech" adds nothing. Topic
                // feeds get the title passed through withHashPrefix.
                val titleText: CharSequence? = if (sectionLinkSection != null && sectionLinks != null) {
                    // Append the title of the link that points to the header section
                    var title = sectionLinkSection.displayTitle
                    val subtitle = sectionLinks.firstOrNull { it.getRemoteId() == sectionForHeader.remoteId }?.title
                    if (subtitle != null && subtitle != title) {
                        title += ":\n$subtitle"
                    }
                    if (sectionLinkSection.isTopicFeed) title?.let { withHashPrefix(it) } else title
                } else {
                    if (sectionForHeader.isTopicFeed) sectionForHeader.displayTitle?.let { withHashPrefix(it) } else sectionForHeader.displayTitle
                }
                headerTitle.text = titleText
                headerTitle.setTextColor(ViewUtils.getThemeColor(headerTitle.context, BoolResources.textPrimary))
                headerTitle.visibility = VISIBLE
                headerTitleImage.visibility = GONE
            }


            // Shareable sections show share and flip. Others hide both and show flip compose only
            // when the current user can edit the section.
            if (section.isShareable) {
                shareButton.visibility = VISIBLE
                flipButton.visibility = VISIBLE
                flipComposeButton.visibility = GONE
            } else {
                shareButton.visibility = GONE
                flipButton.visibility = GONE

                val myUser = FlipboardManager.instance.user
                flipComposeButton.visibility = if (section.isEditableBy(myUser)) VISIBLE else GONE
            }
            // Follow, personalize and invite are updated only in title mode. In flipboard style
            // the whole button row is hidden.
            updateFollowAndPersonalizeButtons(section)
        }
    }

    /**
     * Shareable sections hide all three buttons. Otherwise the flags below are chained so that
     * follow and invite are never both shown.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isShareable) {
            followButton.visibility = GONE
            personalizeButton.visibility = GONE
            inviteButton.visibility = GONE
        } else {
            val myUser = FlipboardManager.instance.user
            // Personalize and invite need a signed-in, non-anonymous user.
            val showPersonalizeButton = !FlipboardManager.instance.user.isAnonymous
            // Example: a signed-in user on a followed author's topic feed gets true. Invite also
            // needs invites enabled globally, a "flipboard" account and a non-null display title.
            val showInviteButton = showPersonalizeButton && section.isTopicFeed && section.isFollowedAuthor
            val account = myUser.getAccount("flipboard")
            val authorUsername = section.displayTitle

            val showInviteFeedButton = FlipboardManager.instance.isInviteEnabled && showInviteButton &&
                section.isTopicFeed && account != null && authorUsername != null
            // Follow shows only when invite does not, the user can add the section, and the user
            // is not follow-restricted.
            val showFollowButton = !showInviteFeedButton && section.canAddFor(myUser) && !FlipboardManager.instance.user.isFollowRestricted

            if (showFollowButton) {
                followButton.visibility = VISIBLE
            } else {
                followButton.visibility = GONE
            }

            if (showInviteFeedButton) {
                inviteButton.visibility = VISIBLE
            } else {
                inviteButton.visibility = GONE
            }

            if (showFollowButton) {
                // Prefers the user's own section with the same remote id and falls back to the one
                // passed in. The follow button and its feed id use that same instance.
                val sectionToUse = myUser.getSection(section.remoteId) ?: section
                followButton.setSection(sectionToUse)
                followButton.feedId = sectionToUse.remoteId
                personalizeButton.visibility = GONE
            } else {
                // Topics and boards with a root topic get a Personalize button
                personalizeButton.visibility =
                    if (section.isTopicFeed || (section.isBoard && !section.isBoardWithoutRootTopic)) { VISIBLE }
                    else { GONE }
            }

            // The click listener is attached only when the invite button is shown.
            if (showInviteFeedButton && authorUsername != null && account != null) {
                inviteButton.setOnClickListener {
                    // Loading is shown at once on click. It is hidden on the main thread after the
                    // intent has been started.
                    LoadingIndicator.showLoading(activityFromView(this))
                    // GlobalScope runs this on the IO dispatcher, so the work is not cancelled if
                    // the view is detached.
                    GlobalScope.launch(Dispatchers.IO) {
                        // The service id falls back from the profile section's remote id, to the
                        // user service's name, to the account's service. The feed id has its auth
                        // part stripped first.
                        val deepLinkData = DeepLinkData(
                            getAuthStrippedRemoteId(section.remoteId),
                            account.userService?.profileSection?.remoteid ?: account.userService?.service ?: account.service,
                            myUser.uid, account.name, authorUsername, account.avatarUrl, ""
                        )
                        // Every intent the flow emits is started on the main thread, and each one
                        // also hides the loading indicator.
                        branchHelper.getDeepLinkFlow(context, deepLinkData).collect { intent ->
                            withContext(Dispatchers.Main) {
                                context.startActivity(intent)
                                LoadingIndicator.hideLoading(activityFromView(this@FeedActionBar), "loading")
                            }
                        }
                    }
                }
            }
        }
    }

}
