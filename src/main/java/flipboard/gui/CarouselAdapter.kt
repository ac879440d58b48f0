/*
 * Builds a new row for every position of the list. Headers become stacked texts, and each section
 * row becomes equal columns of titles. A section row shows its own section plus the sections of
 * the bricks grouped with it. Each title opens its section through SectionLinkRouter.
 */
package flipboard.gui

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkRouter
import flipboard.model.Brick
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.DualBrick
import flipboard.model.TripleBrick

/**
 * The list of one content guide group: headers, sections, rows of two or three bricks and the spotlight carousel.
 * A tapped section opens; [groupId] is where it was opened from.
 */
class CarouselAdapter(
    private val activity: FlipboardActivity,
    private val items: List<ContentDrawerListItem>,
    private val groupId: String?,
    private val inExplore: Boolean
) : BaseAdapter() {

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun isEnabled(position: Int) = items[position] is ConfigSection

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is not reused; each call makes a new row, with its padding given in pixels.
        val row = LinearLayout(activity).apply { setPadding(24, 12, 24, 12) }
        when (val item = items[position]) {
            is ContentDrawerListItemHeader -> {
                row.orientation = LinearLayout.VERTICAL
                row.addView(text(item.title).apply { setTypeface(typeface, Typeface.BOLD) })
                item.description?.let { row.addView(text(it)) }
            }
            is CarouselCard -> item.sections.orEmpty().forEach { row.addView(sectionView(it), column()) }
            is ConfigSection -> bricksOf(item).forEach { row.addView(sectionView(it), column()) }
        }
        return row
    }

    /** The sections shown in the section's row: itself, then the sections of the bricks grouped with it. */
    private fun bricksOf(section: ConfigSection): List<ConfigSection> {
        // Bricks that are missing or have no section are dropped: a TripleBrick whose third column
        // is null gives a row of two sections.
        val grouped: List<Brick?> = when (val brick = section.brick) {
            is DualBrick -> listOf(brick.childBrick)
            is TripleBrick -> listOf(brick.secondColumn, brick.thirdColumn)
            else -> emptyList()
        }
        return listOf(section) + grouped.mapNotNull { it?.section }
    }

    /**
     * Width 0 with weight 1 splits the row evenly, so three sections get a third of the width
     * each.
     */
    private fun column() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    private fun text(value: String?) = TextView(activity).apply { text = value }

    private fun sectionView(section: ConfigSection) = text(section.title).apply {
        setOnClickListener {
            // Inside explore, the navigation source is explore_ followed by groupId; otherwise it
            // is groupId, or content_guide when groupId is null.
            SectionLinkRouter.create(section.remoteid.toString(), section.feedType, section.title, section.service, section.imageURL)
                .navigate(activity, if (inExplore) "explore_$groupId" else groupId ?: "content_guide")
        }
    }
}
