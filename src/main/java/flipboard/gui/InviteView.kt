/*
 * Fills the screen with a group magazine invitation: a background image, a cover carrying the
 * invite title and author, and an action card with accept and decline buttons. bind fills the
 * views and attaches the card. Accepting may first go through login, then shows a loading state on
 * the accept button until GroupMagazineInvites reports the result. The card is measured before the
 * cover so that the cover takes whatever height the card leaves. Every outcome reaches the caller
 * through onDismissed.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.gui.section.GroupMagazineInvites
import flipboard.model.Invite
import flipboard.service.ConfigSettings
import flipboard.service.Section
import res.R
import app.ui.ImageManager
import app.ui.LoginUtil
import util.activityFromView
import util.DisplayUtils
import util.StringFormatter

class InviteView(context: Context) : ItemLayoutBase(context) {
    private val coverView by bindView<View>(R.id.cover_view)
    private val backgroundImageView by bindView<FLMediaView>(R.id.background_image_view)
    private val titleTextView by bindView<TextView>(R.id.title_text_view)
    private val avatarImageView by bindView<FLMediaView>(R.id.avatar_image_view)
    private val authorTextView by bindView<TextView>(R.id.author_text_view)
    private val borderThicknessPx by bindDimen(R.dimen.invite_avatar_border_thickness)
    /**
     * The card is built in code from the hosting activity rather than inflated, and it becomes a
     * child only when bind calls addView.
     */
    private val inviteDialog = ActionCardView(activityFromView())

    init {
        LayoutInflater.from(context).inflate(R.layout.invite_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = 0
        layoutChild(backgroundImageView, x, 0, right - left, 17)
        // The background's return value is dropped, so the background and the cover both start at
        // x = 0; the card is then placed at the x that layoutChild returns for the cover.
        x += layoutChild(coverView, x, 0, right - left, 1)
        layoutChild(inviteDialog, x, 0, right - left, 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from the screen, not from heightMeasureSpec, so the view always claims
        // a full screen whatever its parent offers.
        val height = DisplayUtils.getScreenHeight()
        setMeasuredDimension(width, height)
        measureChildView(backgroundImageView, widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        // The card must be measured before the cover because its height with margins is the space
        // the cover gives up; AT_MOST lets it wrap its content, up to the screen height.
        measureChildView(inviteDialog, widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        )
        val insetRight = measuredHeightWithMargins(inviteDialog)
        // insetRight is passed as the heightUsed argument, so the cover is measured to the screen
        // height minus the card's height with margins; for example, a 2000 px screen and a 600 px
        // card leave 1400 px.
        measureChildWithMargins(coverView,
                widthMeasureSpec, 0,
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                insetRight)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (success: Boolean) -> Unit) {
        titleTextView.text = invite.title
        ImageManager.with(context)
                .loadUrl(ConfigSettings.getInstance().defaultMagazineImageURLString)
                .into(backgroundImageView)
        // The avatar is loaded only when the invite has an author image; otherwise avatarImageView
        // is left as it was.
        invite.authorImage?.run {
            ImageManager.with(activityFromView())
                    .withBorder(borderThicknessPx.toInt(), Color.WHITE)
                    .load(invite.authorImage)
                    .into(avatarImageView)
        }
        authorTextView.text = activityFromView().getString(R.string.by_author, invite.authorDisplayName)

        inviteDialog.titleTextView.setText(R.string.invitation_dialog_title)
        inviteDialog.descriptionTextView.text = StringFormatter.format(
                activityFromView().getString(R.string.invitation_dialog_description),
                invite.authorDisplayName,
                invite.title
        )
        inviteDialog.actionButtonPrimary.run {

            setText(R.string.accept)
            visibility = VISIBLE
            // When login is required, accepting continues only through the callback given to
            // loginBeforeAccepting; otherwise it goes straight to showInvite.
            setOnClickListener {
                if (LoginUtil.isLoginRequired()) {
                    GroupMagazineInvites.loginBeforeAccepting(this@InviteView.activityFromView(), section, invite) { showInvite(section, invite, onDismissed) }
                } else {
                    showInvite(section, invite, onDismissed)
                }
            }
        }
        inviteDialog.actionButtonSecondary.run {
            visibility = VISIBLE
            setText(R.string.not_right_now)
            // Declining reports false at once, with no server call.
            setOnClickListener { onDismissed(false) }
        }
        addView(inviteDialog)
    }

    /**
     * Puts the accept button into its loading state, asks GroupMagazineInvites to accept, and when
     * the callback arrives clears the loading state and passes the success flag to onDismissed.
     */
    private fun showInvite(section: Section, invite: Invite, onDismissed: (success: Boolean) -> Unit) {
        inviteDialog.actionButtonPrimary.startLoading(resources.getString(R.string.accepting_invitation))
        GroupMagazineInvites.acceptInvite(activityFromView(), section, invite) { success: Boolean ->
            inviteDialog.actionButtonPrimary.stopLoading()
            onDismissed(success)
        }
    }
}
