/*
 * Turns the content guide's folders into a vertical list of groups. Each group is bound either as
 * a header view or as a horizontal list of items. updateGroups is the entry point: it walks the
 * folders, builds each group's items with buildItems, and replaces the whole list before
 * notifying. buildItems partitions sections by subhead and orders them into brick rows, the
 * Sections and Publishers blocks, and then the other subheads. groupBricks merges adjacent two-
 * and three-per-row bricks into single row items. The view type, holder and bound adapter for each
 * position are all chosen from the group at that position.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import home.feed.rows.SwitchHeaderView
import util.ViewUtils
import java.util.Locale

class ContentGuideAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<ExploreViewHolder>() {
    /**
     * Replaced wholesale by updateGroups. Every position-based method reads it, so it must not
     * change without a notifyDataSetChanged call.
     */
    private var groups = emptyList<ExploreViewItem>()

    /**
     * Input order is kept within each block. Only the empty-subhead block filters sections by
     * brick; every other block keeps only sections with a remoteid and drops the rest.
     */
    private fun buildItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = ArrayList<ContentDrawerListItem>()

        // Partition sections by subhead, preserving order.
        val buckets = LinkedHashMap<String?, ArrayList<ConfigSection>>()
        // For example, subheads [A, empty, A, B] give the buckets A=[1st, 3rd], empty=[2nd] and
        // B=[4th], keyed in first-seen order.
        for (section in sections) {
            val subhead = section.subhead
            var bucket = buckets[subhead]
            if (bucket == null) {
                bucket = ArrayList<ConfigSection>()
                buckets[subhead] = bucket
            }
            bucket.add(section)
        }

        var bucket: ArrayList<ConfigSection>?

        bucket = buckets.remove("")
        // The empty-subhead sections that have a brick are grouped into rows ahead of everything
        // else. Removing the bucket keeps the later loop from listing it again.
        if (bucket != null) {
            val groupable = ArrayList<ConfigSection>()
            for (section in bucket) {
                if (section.brick != null) {
                    groupable.add(section)
                }
            }
            if (!groupable.isEmpty()) {
                val grouped = groupBricks(groupable.toMutableList())
                items.addAll(grouped)
            }
        }

        // Show these headers first.
        for (header in arrayOf("Sections", "Publishers")) {
            // Each bucket is removed as it is used, so the remaining-subheads loop does not list
            // it twice. A header is added only if at least one section passes the remoteid filter,
            // and it is upper-cased in the default locale.
            bucket = buckets.remove(header)
            if (bucket != null) {
                val groupable = java.util.ArrayList<ConfigSection>()
                for (section in bucket) {
                    if (section.remoteid != null) {
                        groupable.add(section)
                    }
                }
                if (!groupable.isEmpty()) {
                    items.add(ContentDrawerListItemHeader(header.uppercase(Locale.getDefault()), null))
                    items.addAll(groupable)
                }
            }
        }

        // Add remaining subheads.
        for (entry in buckets.entries) {
            val header: String? = entry.key
            val groupable = java.util.ArrayList<ConfigSection>()
            for (section in entry.value) {
                if (section.remoteid != null) {
                    groupable.add(section)
                }
            }
            if (!groupable.isEmpty()) {
                // Sections with a null subhead are listed without any header.
                if (header != null && header.length > 0) {
                    items.add(ContentDrawerListItemHeader(header.uppercase(Locale.getDefault()), null))
                }
                items.addAll(groupable)
            }
        }
        return items
    }

    companion object BrickRowGrouper {
        // Merges following sections with matching two- or three-per-row bricks into one row and
        // removes the merged sections from the list. Repeated subheads are cleared.
        private fun <T : ContentDrawerListItem> groupBricks(items: MutableList<T>): MutableList<T> {
            // previousSubhead tracks the subhead of the last type-4 item seen.
            // visibleParsedSectionsInGuide collects sections absorbed into an earlier row; they
            // are removed only after the loop, so indexes stay valid while scanning.
            var previousSubhead: String? = null
            val visibleParsedSectionsInGuide = ArrayList<ContentDrawerListItem>()

            var i = 0
            while (i < items.size) {
                val item = items[i]
                val nextItem = if (i + 1 < items.size) items[i + 1] else null

                // Group two- and three-per-row bricks together.
                if (item.getItemType() == 4) {
                    // Any item reporting type 4 is cast to ConfigSection; another class reporting
                    // that type would throw here.
                    val configSection = item as ConfigSection
                    val brick = configSection.brick
                    if (brick != null) {
                        val dualBrick: DualBrick
                        // For example, perRow values [2,2,2,3,3,3,3] become: a DualBrick holding
                        // the first two, a DualBrick with the third alone, a TripleBrick of the
                        // next three, and a TripleBrick with the last alone. Other perRow values
                        // leave the brick unchanged.
                        when (brick.perRow) {
                            2 -> {
                                dualBrick = DualBrick()
                                dualBrick.setBrick(configSection.brick)

                                if (nextItem != null && nextItem.getItemType() == 4) {
                                    val nextSection = nextItem as ConfigSection
                                    val nextSectionBrick = nextSection.brick
                                    if (nextSectionBrick != null && nextSectionBrick.perRow == 2) {
                                        dualBrick.childBrick = nextSectionBrick
                                        nextSectionBrick.section = nextSection
                                        visibleParsedSectionsInGuide.add(nextSection)
                                        // Skips the absorbed section; the loop's own i++ then
                                        // moves past the current row.
                                        i++
                                    }
                                }
                                configSection.brick = dualBrick
                            }

                            3 -> {
                                val tripleBrick = TripleBrick()
                                tripleBrick.setBrick(configSection.brick)

                                if (nextItem != null && nextItem.getItemType() == 4) {
                                    val nextSection = nextItem as ConfigSection
                                    val nextSectionBrick = nextSection.brick
                                    if (nextSectionBrick != null && nextSectionBrick.perRow == 3) {
                                        tripleBrick.secondColumn = nextSectionBrick
                                        nextSectionBrick.section = nextSection
                                        visibleParsedSectionsInGuide.add(nextSection)
                                        i++
                                    }
                                }

                                // This is read after a possible i++, so it is the item after the
                                // second column. If the second column did not match, it rechecks
                                // that same item, which fails again.
                                val nextNextItem = if (i + 1 < items.size) items[i + 1] else null
                                if (nextNextItem != null && nextNextItem.getItemType() == 4) {
                                    val nextNextSection = nextNextItem as ConfigSection
                                    val nextNextSectionBrick = nextNextSection.brick
                                    if (nextNextSectionBrick != null && nextNextSectionBrick.perRow == 3) {
                                        tripleBrick.thirdColumn = nextNextSectionBrick
                                        nextNextSectionBrick.section = nextNextSection
                                        visibleParsedSectionsInGuide.add(nextNextSection)
                                        i++
                                    }
                                }

                                configSection.brick = tripleBrick
                            }
                        }
                    }

                    // Consecutive type-4 items with the same subhead keep it only on the first, so
                    // subheads X, X, Y, Y become X, null, Y, null. Absorbed sections are skipped
                    // and keep theirs.
                    if (previousSubhead != null && previousSubhead == configSection.subhead) {
                        configSection.subhead = null
                    } else {
                        previousSubhead = configSection.subhead
                    }
                }

                // Child lists are grouped in place by recursion. The return value is ignored
                // because removeAll changes the list that was passed in.
                if (item.getItemType() == 3 && item.children != null) {
                    val child = item.children
                    groupBricks(child)
                }
                i++
            }

            // Absorbed sections now live inside the first section's brick, so they are dropped as
            // separate entries.
            items.removeAll(visibleParsedSectionsInGuide)

            return items
        }
    }

    fun updateGroups(configContentGuideSections: List<ConfigFolder>) {
        // Spotlight carousels are inserted at the top of this list, which is shared with the "new" group.
        val spotLightItems = ArrayList<ContentDrawerListItem>()
        val newGroups = java.util.ArrayList<ExploreViewItem>()
        for (folder in configContentGuideSections) {
            // Each spotlight folder becomes a CarouselCard of its brick sections, inserted at
            // index 0, so several spotlight folders end up in reverse order. A folder with no
            // brick sections adds no card.
            if (folder.isGroup("exploreSpotlight")) {
                val sections = folder.sections
                if (sections != null) {
                    val promoted = java.util.ArrayList<ConfigSection>()
                    // Keep only sections that have a brick.
                    for (section in sections) {
                        if (section.brick != null) {
                            promoted.add(section)
                        }
                    }
                    if (!promoted.isEmpty()) {
                        val carousel = CarouselCard()
                        carousel.sections = promoted
                        spotLightItems.add(0, carousel)
                    }
                }
            } else if (folder.isGroup("new")) {
                // The "new" group uses the shared spotlight list: any spotlight cards, then a
                // switcher header, then the folder's built items.
                spotLightItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                spotLightItems.addAll(buildItems(folder.sections))
                newGroups.add(ExploreViewItem(folder.title, folder.groupid, spotLightItems))
            } else if (folder.isGroup("simplifiedui")) {
                // Simplified UI groups are not shown.
            } else if (!folder.sections.isNullOrEmpty()) {
                // A folder with no title is shown under "..."; folders with null or empty sections
                // are skipped.
                val title = if (folder.title.isNullOrEmpty()) "..." else folder.title
                newGroups.add(ExploreViewItem(title, folder.groupid, buildItems(folder.sections)))
            }
        }
        // The whole list is swapped and a full refresh is requested, so no per-item changes are
        // reported.
        this.groups = newGroups
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    override fun getItemViewType(position: Int): Int {
        // Only the group with id "tv" gets view type 1, which onCreateViewHolder maps to a
        // SwitchHeaderView; every other group is a list row of type 2.
        if (groups[position].groupId == "tv") {
            return 1
        } else {
            return 2
        }
    }

    override fun onBindViewHolder(holder: ExploreViewHolder, position: Int) {
        if (holder is ExploreViewHolder.PresenterViewHolder) {
            // Presenter holders are bound with no data. List holders get a fresh CarouselAdapter
            // for this group's items on every bind.
            holder.presenter.bind(null, null)
        } else if (holder is ExploreViewHolder.ListViewHolder) {
            val list = groups[position].itemList
            val adapter = CarouselAdapter(activity, list, groups[position].groupId, true)
            holder.listView.adapter = adapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExploreViewHolder {
        if (viewType == 1) {
            val presenterView = SwitchHeaderView(activity, false)
            return ExploreViewHolder.PresenterViewHolder(presenterView)
        } else {
            val view = LayoutInflater.from(activity).inflate(R.layout.explore_list_view, parent, false)
            return ExploreViewHolder.ListViewHolder(view)
        }
    }

    /**
     * Scans linearly by group id and returns the first match; returns -1 when nothing matches.
     */
    fun indexOfGroup(groupId: String): Int {
        var i = 0
        for (group in groups) {
            if (group.groupId == groupId) {
                return i
            }
            i++
        }
        return -1
    }

    fun getGroupId(position: Int): String {
        // Reads the title of the group at the given position; the position must be within 0 until
        // getItemCount().
        return groups[position].title
    }
}
