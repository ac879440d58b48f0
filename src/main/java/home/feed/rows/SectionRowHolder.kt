/*
 * Shows one section as a row with an optional avatar, its title and a follow button, and reports a
 * tap anywhere on the row to the EventHandler as the bound section link. bind keeps the item for
 * the click listener. It then looks up or creates the user's section for the link's remoteId and
 * title and hands that section to the follow button.
 */
package home.feed.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import app.resources.IdRes
import app.resources.LayoutRes
import app.ui.ImageManager

internal class SectionRowHolder(parent: ViewGroup, eventHandler: EventHandler) :
    ViewHolderBase(LayoutInflater.from(parent.context).inflate(LayoutRes.sectionRowLayout, parent, false)) {

    private val avatarView: FLMediaView = itemView.findViewById(IdRes.sectionRowAvatar)
    private val titleView: TextView = itemView.findViewById(IdRes.sectionRowTitle)
    private val followButton: FollowButton = itemView.findViewById<FollowButton>(IdRes.sectionRowFollowButton).apply {
        setFollowingGravity(true)
    }

    /**
     * Set by bind and read by the row click listener, so bind must run before the row can be
     * tapped.
     */
    private lateinit var sectionRowItem: SectionRowItem

    init {
        itemView.setOnClickListener {
            onRowClicked(eventHandler, this, it)
        }
    }

    private fun onRowClicked(eventHandler: EventHandler, holder: SectionRowHolder, view: View) {
        eventHandler.onSectionLinkClicked(holder.sectionRowItem.sectionLink)
    }

    override fun bind(item: RowItemBase) {
        sectionRowItem = item as SectionRowItem
        val image = sectionRowItem.sectionLink.image
        if (image != null) {
            avatarView.visibility = View.VISIBLE
            ImageManager.create(itemView.context).load(image).into(avatarView)
        } else {
            // With no image, the avatar is removed from the layout rather than left as a blank
            // space.
            avatarView.visibility = View.GONE
        }
        val title = sectionRowItem.sectionLink.title
        titleView.text = title
        val section = FlipboardManager.instance.user.getOrCreateSection(
            sectionRowItem.sectionLink.remoteId, null, title, null, null, false)
        followButton.from = "flipboard_tv_home"
        followButton.setSection(section)
    }
}
