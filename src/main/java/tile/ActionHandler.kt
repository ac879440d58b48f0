package tile

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.DrawableResourceIds
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.LayoutNavigator
import flipboard.service.Section

/**
 * The tile grid of the user's sections on the tablet's table of contents: [adapter] shows a [SectionTileView] for
 * each section that passes the filter (one kind of section, or a title holding the search text), in the user's
 * order or sorted by title. A tap opens the section; a long press asks whether to unfollow it.
 */
class ActionHandler(val context: FlipboardActivity, val previousSectionId: String?) {
    /** The kinds of section that the grid can be filtered to. */
    enum class SectionKind { TOPIC, MAGAZINE, BOARD, PROFILE, OTHER }

    /** Whether the user's list starts with the sections of the grid (no section before them that the grid leaves out). */
    var acceptedOrRejectedColumnsFirst = true

    /** Where the sections that the tiles open are opened from. */
    var navFrom = "toc"

    val adapter = SectionAdapter()
    private var sections: List<Section> = emptyList()
    private var filter: (Section) -> Boolean = AlwaysTrue
    private var sortedByTitle = false

    fun getPrimaryType(section: Section): SectionKind = when {
        section.isTopic -> SectionKind.TOPIC
        section.isBoard -> SectionKind.BOARD
        section.isMagazine -> SectionKind.MAGAZINE
        section.isProfile -> SectionKind.PROFILE
        else -> SectionKind.OTHER
    }

    fun setSections(sections: List<Section>) {
        this.sections = sections
        update()
    }

    /** Shows only the sections of [kind]; all of them when it is null. */
    fun filterByKind(kind: SectionKind?) {
        filter = if (kind == null) AlwaysTrue else MatchesKind(kind, this)
        update()
    }

    /** Shows only the sections whose title contains [query]; all of them when it is blank. */
    fun filterByTitle(query: CharSequence) {
        filter = if (query.isBlank()) AlwaysTrue else TitleContainsFilter(query)
        update()
    }

    fun setSortedByTitle(sorted: Boolean) {
        sortedByTitle = sorted
        update()
    }

    private fun update() {
        val shown = sections.filter(filter)
        adapter.sections = if (sortedByTitle) shown.sortedWith(TitleComparator()) else shown
        adapter.notifyDataSetChanged()
    }

    inner class SectionAdapter : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {
        var sections: List<Section> = emptyList()

        inner class SectionViewHolder(val tileView: SectionTileView) : RecyclerView.ViewHolder(tileView)

        override fun getItemCount() = sections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SectionViewHolder(SectionTileView(parent.context).apply {
            placeholderResId = DrawableResourceIds.image_placeholder_empty
        })

        override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
            val section = sections[position]
            holder.tileView.section = section
            holder.tileView.setOnClickListener { LayoutNavigator.open(context, section, navFrom) }
            holder.tileView.setOnLongClickListener {
                ShowUnfollowDialog(this@ActionHandler, section).invoke()
                true
            }
        }
    }
}
