package app.cynono

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.resources.R
import app.ui.SectionActions
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import util.ViewUtils

/**
 * Binds the header line of an item card: the status the item came with (e.g. who shared it and why),
 * whose section links open the linked feed.
 *
 * @param showHeader whether the card shows the header line at all
 * @param isOverlay the card's text is drawn over its image
 */
class StatusHeaderView(
    itemView: View,
    private val actionHandler: SectionActions,
    private val showHeader: Boolean,
    isOverlay: Boolean
) {
    private val headerView: TextView? = itemView.findViewById(R.id.item_header_text)

    init {
        if (isOverlay) headerView?.setTextColor(Color.WHITE)
    }

    fun bind(packageItem: GroupedItem) = bind(packageItem.item)

    fun bind(item: FeedItem) = bind(item.toValidItem())

    private fun bind(item: ValidItem<FeedItem>?) {
        val headerView = headerView ?: return
        val status = item?.headerItem
        if (!showHeader || status == null) {
            headerView.visibility = View.GONE
            return
        }
        ViewUtils.setTextOrGone(headerView, status.text)
        headerView.setOnClickListener { status.sectionLinks.firstOrNull()?.let { actionHandler.openSubsection(it) } }
    }
}

/** The header line of a status card. */
typealias ItemHeaderView = StatusHeaderView

/**
 * Binds the footer of an item card: the button that opens the item's options (share, flip, less like this...)
 * and, for an audio item, the control that plays it. The footer is hidden when there is no item.
 */
class StatusFooterView(private val itemView: View, private val actionHandler: SectionActions) {
    private val footerView: View? = itemView.findViewById(R.id.item_footer)
    private val optionsButton: View? = itemView.findViewById(R.id.item_footer_options)
    private val playButton: View? = itemView.findViewById(R.id.item_footer_play)

    fun bind(item: ValidItem<FeedItem>?) {
        footerView?.visibility = if (item == null) View.GONE else View.VISIBLE
        optionsButton?.setOnClickListener(item?.let { { button: View -> actionHandler.showItemMenu(it.legacyItem, button, itemView, true, true, true) } })
        playButton?.visibility = if (item is AudioItem) View.VISIBLE else View.GONE
        playButton?.setOnClickListener((item as? AudioItem<FeedItem>)?.let { { _: View -> actionHandler.toggleAudio(it) } })
    }
}
