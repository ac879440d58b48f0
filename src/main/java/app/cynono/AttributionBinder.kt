/*
 * Fills an item's attribution row (actor avatar, actor name and a reason line) from a FeedItem and
 * the Section it appears in. The constructor looks up the four views once and sets their text
 * colors, using the overlay color when isOverlay is set. bind then sends status items to
 * bindStatusAttribution and all other items to bindAttribution. Both paths first decide whether an
 * actor is shown and record it in hasActor. They then build the reason text, whose rules read
 * hasActor, so the actor step must come first. hasActor keeps its value between binds, so on a
 * reused view it reflects only the latest bind.
 */
package app.cynono

import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section
import app.resources.BoolResources
import app.resources.ColorRes
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import app.ui.ImageManager
import app.ui.SectionActions
import util.insertHashBefore
import util.isFromPersonFollow
import util.isFromPersonFollowLike
import util.isFromSocialFollow
import util.ColorResolver
import util.StringFormatter
import util.ViewUtils

class AttributionBinder(
    private val section: Section,
    itemView: View,
    private val actionHandler: SectionActions,
    isOverlay: Boolean,
    private val alsoSetContainerGoneWhenHidingBar: Boolean = false
) {
    /**
     * Each id must exist in itemView's layout. These properties are non-null, so a missing view
     * fails as soon as the binder is built.
     */
    private val attributionContainer: View = itemView.findViewById(IdRes.item_attribution_container)
    private val actorAvatarView: FLMediaView = itemView.findViewById(IdRes.item_attribution_actor_avatar)
    private val actorNameView: TextView = itemView.findViewById(IdRes.item_attribution_actor_name)
    private val reasonView: TextView = itemView.findViewById(IdRes.item_attribution_reason)

    private val context: Context = itemView.context
    private val overlayTint = ViewUtils.getColorFromResource(context, ColorRes.overlay_text)
    /**
     * The reason text and the tint of the status icons both use this color, so an icon always
     * matches the text beside it.
     */
    private val textColor = if (isOverlay) {
        overlayTint
    } else {
        ViewUtils.getColor(context, BoolResources.text_secondary)
    }

    private var hasActor: Boolean = false
    private var currentItem: FeedItem? = null

    init {
        // Outside overlays the name gets the primary color and the reason the secondary one; in an
        // overlay both share overlayTint.
        actorNameView.setTextColor(if (isOverlay) overlayTint
        else ViewUtils.getColor(context, BoolResources.text_primary)
        )
        reasonView.setTextColor(textColor)
    }

    /**
     * setOnClickListener(null) alone leaves a view clickable, which is why status items also clear
     * isClickable explicitly. Other items get a listener that opens the item.
     */
    fun bind(item: FeedItem, isSponsored: Boolean) {
        currentItem = item
        if (item.isStatus) {
            attributionContainer.setOnClickListener(null)
            attributionContainer.isClickable = false
            bindStatusAttribution(item)
        } else {
            attributionContainer.setOnClickListener { view: View -> onAttributionClick(item, view) }
            bindAttribution(item, isSponsored)
        }
    }

    /**
     * This is false until the first bind, then it mirrors the outcome of the most recent bind.
     */
    fun hasActor(): Boolean {
        return hasActor
    }

    private fun onAttributionClick(item: FeedItem, view: View) {
        actionHandler.openLayoutItem(item)
    }

    private fun bindAttribution(item: FeedItem, isSponsored: Boolean) {
        // Sponsored items, blocked sections and sections with an nglFeedConfig show no actor and
        // no reason. The container itself is set GONE only when the constructor flag asks for it;
        // otherwise it keeps whatever visibility it had.
        if (isSponsored || section.isBlocked || section.nglFeedConfig != null) {
            hasActor = false

            if (alsoSetContainerGoneWhenHidingBar) {
                attributionContainer.visibility = View.GONE
            }
            actorAvatarView.visibility = View.GONE
            ViewUtils.setTextOrHide(actorNameView, null)
            ViewUtils.setTextOrHide(reasonView, null)
            // This clears an icon that a previous status bind may have left on this reused view.
            reasonView.setCompoundDrawables(null, null, null, null)
        } else {
            // An earlier bind of the hidden case may have set the container GONE, so it is
            // restored here.
            attributionContainer.visibility = View.VISIBLE

            // Profile sections never use an author link. Magazine, community and likes sections
            // always take the author link, and any other section takes it only for items from a
            // social follow.
            val authorLink: FeedSectionLink? = if (section.isProfile) null
            else if (section.isMagazine || section.isCommunity || section.isLikesFeed) {
                item.primaryItem.authorSectionLink
            } else if (isFromSocialFollow(item)) {
                item.primaryItem.authorSectionLink
            } else null

            // The username stands in for a missing display name. For example, a null display name
            // with the username "sam" shows "sam". If both are null or blank, the actor is hidden.
            val authorDisplayName = authorLink?.authorDisplayName
                ?: authorLink?.authorUsername

            if (authorLink == null || authorDisplayName.isNullOrBlank()) {
                hasActor = false
                actorAvatarView.visibility = View.GONE
                ViewUtils.setTextOrHide(actorNameView, null)
            } else {
                hasActor = true
                actorAvatarView.visibility = View.VISIBLE
                ImageManager.create(context)
                    .circle()
                    .placeholder(DrawableResourceIds.avatar_placeholder)
                    .load(authorLink.authorImage)
                    .into(actorAvatarView)
                ViewUtils.setTextOrHide(actorNameView, authorDisplayName)
            }

            var simpleReason = item.reasonSimple
            if (simpleReason == null) {
                // Fall back to the section's reason
                simpleReason = section.meta.reasonSimple
            }

            var attributionText: CharSequence? = null

            val isInMagazine = section.isMagazine || section.isCommunity

            // The branches are checked in order. Magazine and community sections show no reason
            // even when there is an actor. With an actor, or in a profile section, only the
            // person-follow rules apply. The item's or section's simple reason is used only when
            // there is no actor and the section is not a profile.
            if (isInMagazine) {
                // Hide the reason for magazine items.
            } else if (hasActor || section.isProfile) {
                if (isFromPersonFollowLike(item)) {
                    attributionText = context.getString(StringRes.attribution_person_liked)
                } else if (isFromPersonFollow(item) || section.isProfile || section.isLikesFeed) {
                    attributionText = item.buildMagazineLabel(context, section.isProfile)
                }
            } else if (simpleReason != null) {
                val firstLink = simpleReason.sectionLinks?.firstOrNull()
                // The reason is left out when section.matchesLink accepts its first link.
                if (!section.matchesLink(firstLink)) {
                    // For a topic link, insertHashBefore is applied to the text with the link
                    // title. A null text stays null, so the reason is hidden.
                    attributionText = if (firstLink?.type == "topic") {
                        simpleReason.text?.let { insertHashBefore(it, firstLink.title) }
                    } else {
                        simpleReason.text
                    }
                }
            }

            ViewUtils.setTextOrHide(reasonView, attributionText)
            // This clears any status icon left over from an earlier bind of this view.
            reasonView.setCompoundDrawables(null, null, null, null)
        }
    }

    private fun bindStatusAttribution(item: FeedItem) {
        // Only items whose service equals "flipboard" can show an actor. Every other status item
        // gets a null link and a hidden avatar and name.
        val authorLink = if ("flipboard" == item.service) item.primaryItem.authorSectionLink else null
        val authorDisplayName = authorLink?.authorDisplayName ?: authorLink?.authorUsername

        if (authorLink == null || authorDisplayName.isNullOrBlank()) {
            hasActor = false
            actorAvatarView.visibility = View.GONE
            ViewUtils.setTextOrHide(actorNameView, null)
        } else {
            hasActor = true
            actorAvatarView.visibility = View.VISIBLE
            ImageManager.create(context)
                .circle()
                .placeholder(DrawableResourceIds.avatar_placeholder)
                .load(authorLink.authorImage)
                .into(actorAvatarView)
            ViewUtils.setTextOrHide(actorNameView, authorDisplayName)
        }

        var attributionText: String? = null

        // A tweet with a blank author name gets no text. A plain tweet is formatted with its
        // author's name. A retweet also needs the author of findOriginal(), and if that is null no
        // text is shown. YouTube items get a fixed string. Any other item gets a magazine label,
        // but only when there is an actor and the section is neither a magazine nor a community.
        if (item.primaryItem.isAttributionTweet) {
            val authorName = item.primaryItem.authorDisplayName
            if (authorName.isNullOrBlank()) {
            } else if (!item.primaryItem.isRetweetText) {
                attributionText =
                    StringFormatter.format(context.getString(StringRes.attribution_tweet), authorName)
            } else {
                val originalItem = item.primaryItem.findOriginal()
                val originalAuthor = originalItem.authorDisplayName
                if (originalAuthor != null) {
                    attributionText = StringFormatter.format(
                        context.getString(StringRes.attribution_retweet), authorName, originalAuthor)
                }
            }
        } else if (item.primaryItem.isAttributionYouTube) {
            attributionText = context.getString(StringRes.attribution_youtube)
        } else if (hasActor && !section.isMagazine && !section.isCommunity) {
            attributionText = item.buildMagazineLabel(context, section.isProfile)
        }

        ViewUtils.setTextOrHide(reasonView, attributionText)

        // Only tweet and YouTube items with non-blank text get an icon. A magazine label is shown
        // without one.
        val iconRes: Int? =
            if (!attributionText.isNullOrBlank()) {
                if (item.primaryItem.isAttributionTweet) {
                    DrawableResourceIds.attribution_tweet_icon
                } else if (item.primaryItem.isAttributionYouTube) {
                    DrawableResourceIds.attribution_youtube_icon
                } else {
                    null
                }
            } else {
                null
            }

        // setCompoundDrawables draws a drawable at the bounds it already has, so the tinted icon
        // is given square bounds of attribution_icon_size first. Without them it would not appear
        // at the intended size.
        val icon = iconRes?.let {
            val tintedIcon = ColorResolver.tint(ViewUtils.getDrawable(context, it), textColor)
            val iconSize =
                context.resources.getDimensionPixelSize(ViewResourceIds.attribution_icon_size)
            tintedIcon.setBounds(0, 0, iconSize, iconSize)
            tintedIcon
        }
        reasonView.setCompoundDrawables(icon, null, null, null)
    }

    companion object {
        // Describes the magazine the item was added to, if any
        private fun FeedItem.buildMagazineLabel(
            context: Context,
            isInProfileSection: Boolean): String? {

            var result: String? = null

            val magazineLink = primaryItem.magazineSectionLink
            val magazineDisplayName = magazineLink?.title
            // A blank or missing magazine title yields the "no magazine" string. In a profile
            // section it yields null instead, which hides the reason. Otherwise the title is
            // formatted into the magazine string.
            if (magazineDisplayName.isNullOrBlank()) {
                if (!isInProfileSection) {
                    result = context.getString(StringRes.attribution_no_magazine)
                }
            } else {
                result =
                    StringFormatter.format(context.getString(StringRes.attribution_magazine), magazineDisplayName)
            }

            return result
        }
    }
}
