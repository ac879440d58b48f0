/*
 * Holds the picker's content (followed topics and magazines, topic groups and optional search
 * results) plus a selection map keyed by remote id. After every change, update() rebuilds the
 * whole row list and notifies the whole adapter. The tab mode decides whether the followed part,
 * the groups or both are shown; search mode replaces both. Topics are packed into tag rows by
 * measured text width, and each magazine becomes one tile. Setters read the items' isSelected
 * flags into the map, while row building and search write the map back into the flags.
 */
package flipboard.gui.board

import android.content.res.Resources
import android.graphics.Paint
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TopicInfo

/**
 * The rows shown by the topic picker: headers, rows of topic tags packed to the available width,
 * magazine tiles and action rows; it also keeps which topics are selected.
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    private val maxTopicRowWidth: Int,
    private val topicRowLayoutResId: Int,
    private val topicTagViewLayoutResId: Int,
    private val selectedTopicsHeaderTitle: String?,
    private val selectedMagazineHeaderTitle: String?,
) {
    /** What the picker shows when it has tabs. */
    enum class TabDisplayMode {
        ALL,
        FOLLOWING_ONLY,
        MORE_TO_FOLLOW_ONLY,
    }

    /** A row of the picker; [type] is the adapter's view type. */
    abstract class Row(val type: Int)

    /**
     * View type 0: one row of up to MAX_TAGS_PER_ROW topic tags.
     */
    class TopicRow(private val topics: List<TopicInfo>) : Row(0) {
        fun getTopics(): List<TopicInfo> = topics
    }

    /**
     * View type 1.
     */
    class HeaderRow(private val title: String) : Row(1) {
        fun getTitle(): String = title
    }

    /** A row standing for one topic or magazine. */
    open class TopicItem(@get:JvmName("topicInfo") val topicInfo: TopicInfo, type: Int) : Row(type)

    /**
     * View type 2: one tile per magazine.
     */
    class TopicTile(topicInfo: TopicInfo) : TopicItem(topicInfo, 2) {
        fun getTopicInfo(): TopicInfo = topicInfo
    }

    /** Sums up the followed items of a [kind] ("topic" or "magazine"); empty state when nothing is followed. */
    class TopicActionRow(private val kind: String, private val count: Int, private val item: TopicInfo?) : Row(3) {
        /**
         * update() always passes a null item, so for those rows a zero count means the empty
         * state.
         */
        fun isEmptyState(): Boolean = count == 0 && item == null
        fun getKind(): String = kind
        fun hasCount(): Boolean = count > 0
        fun getCount(): Int = count
        fun getItem(): TopicInfo? = item
    }

    /**
     * Reassigned only by update(), each time as a freshly built list.
     */
    var rows: List<Row> = emptyList()
        private set

    /** The rows, in adapter order. */
    val items: List<Row>
        get() = rows

    private var topics: List<TopicInfo> = emptyList()
    private var magazines: List<TopicInfo> = emptyList()
    private val groups = mutableListOf<TopicGroupSection>()
    /**
     * Keyed by remoteid, so the same topic found in several lists counts once; the LinkedHashMap
     * keeps insertion order for getSelectedTopics.
     */
    private val selected = LinkedHashMap<String, TopicInfo>()
    private var mode = TabDisplayMode.ALL
    private var searching = false
    private var searchResults: List<TopicInfo>? = null
    private var searchHeader: String? = null
    private var searchMagazineHeader: String? = null

    /**
     * Measures tag text at 14sp with the system display metrics, only to pack rows; it is a
     * separate Paint from the tag views' own.
     */
    private val tagPaint = Paint().apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, Resources.getSystem().displayMetrics)
    }
    /**
     * Extra width added to each measured title: 32dp.
     */
    private val tagPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, Resources.getSystem().displayMetrics)

    /** Forgets the selection and the content. */
    fun reset() {
        topics = emptyList()
        magazines = emptyList()
        groups.clear()
        // The tab mode and the search headers keep their values; only content, selection and
        // search state are cleared.
        selected.clear()
        searchResults = null
        searching = false
        update()
    }

    /** Sets the followed (selected) topics and magazines. */
    fun setTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        this.topics = topics
        this.magazines = magazines
        (topics + magazines).filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        update()
    }

    fun setMagazines(magazines: List<TopicInfo>) {
        this.magazines = magazines
        magazines.filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        update()
    }

    fun setGroup(group: TopicPickerGroup) {
        // Replaces the groups, but selections taken from earlier groups stay in the map.
        groups.clear()
        addGroup(group)
    }

    fun addGroup(group: TopicGroupSection) {
        groups.add(group)
        (group.topics + group.magazines).filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        update()
    }

    /** Applies the selection flags of the topics to the selection, after they were changed outside. */
    fun refreshSelection() {
        (topics + magazines + groups.flatMap { it.topics + it.magazines }).forEach {
            // Unlike the setters, this also drops entries whose flag is now false; entries absent
            // from every list remain.
            if (it.isSelected) selected[it.remoteid] = it else selected.remove(it.remoteid)
        }
        update()
    }

    /** Selects or unselects [topicInfo]; returns whether it is now selected. */
    fun toggleSelection(topicInfo: TopicInfo): Boolean {
        // remove returns the previous value, so non-null means the topic was selected and now is
        // not.
        return if (selected.remove(topicInfo.remoteid) != null) {
            false
        } else {
            selected[topicInfo.remoteid] = topicInfo
            true
        }
    }

    fun getSelectedTopics(): Map<String, TopicInfo> = selected

    fun selectTopic(item: TopicInfo?) = selectOrShowMore(item)

    fun selectMagazine(item: TopicInfo?) = selectOrShowMore(item)

    /**
     * A null item switches to the more-to-follow tab; an item already selected is left alone, so
     * this path only ever selects.
     */
    private fun selectOrShowMore(item: TopicInfo?) {
        if (item == null) {
            showMoreToFollow()
        } else if (!selected.containsKey(item.remoteid)) {
            // The item is not in the map, so toggleSelection adds it and returns true, which sets
            // its flag.
            item.isSelected = toggleSelection(item)
            update()
        }
    }

    fun showFollowing() {
        mode = TabDisplayMode.FOLLOWING_ONLY
        update()
    }

    fun showMoreToFollow() {
        mode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        update()
    }

    fun enterSearch() {
        searching = true
        update()
    }

    fun clearSearch() {
        searching = false
        searchResults = null
        update()
    }

    fun setSearchResults(results: List<TopicInfo>, headerTitle: String?, magazineHeaderTitle: String?) {
        searching = true
        searchResults = results
        searchHeader = headerTitle
        searchMagazineHeader = magazineHeaderTitle
        // Copies the map into each result's flag, so the rows show the current selection.
        results.forEach { it.isSelected = selected.containsKey(it.remoteid) }
        update()
    }

    private fun update() {
        val newRows = ArrayList<Row>()
        if (searching) {
            val results = searchResults.orEmpty()
            // partition puts feedType "magazine" in the first list; everything else counts as a
            // topic.
            val (resultMagazines, resultTopics) = results.partition { it.feedType == "magazine" }
            addSection(newRows, searchHeader, resultTopics, tiles = false)
            // Without a magazine header, magazine results are not shown at all, while topic
            // results show even with a null header.
            if (searchMagazineHeader != null) {
                addSection(newRows, searchMagazineHeader, resultMagazines, tiles = true)
            }
        } else {
            // ALL shows the followed part and then the groups; FOLLOWING_ONLY shows only the
            // followed part; MORE_TO_FOLLOW_ONLY shows only the groups.
            if (mode != TabDisplayMode.MORE_TO_FOLLOW_ONLY) {
                if (mode == TabDisplayMode.FOLLOWING_ONLY) {
                    selectedTopicsHeaderTitle?.let { newRows.add(HeaderRow(it)) }
                    // The following tab always adds this action row, even for an empty list,
                    // unlike addSection, which skips empty lists; a count of 0 gives the empty
                    // state.
                    newRows.add(TopicActionRow("topic", topics.size, null))
                    addTopicRows(newRows, topics)
                    selectedMagazineHeaderTitle?.let { newRows.add(HeaderRow(it)) }
                    newRows.add(TopicActionRow("magazine", magazines.size, null))
                    magazines.forEach { newRows.add(TopicTile(it)) }
                } else {
                    addSection(newRows, selectedTopicsHeaderTitle, topics, tiles = false)
                    addSection(newRows, selectedMagazineHeaderTitle, magazines, tiles = true)
                }
            }
            if (mode != TabDisplayMode.FOLLOWING_ONLY) {
                for (group in groups) {
                    addSection(newRows, group.title, group.topics, tiles = false)
                    addSection(newRows, group.magazineTitle, group.magazines, tiles = true)
                }
            }
        }
        rows = newRows
        adapter.notifyDataSetChanged()
    }

    private fun addSection(rows: MutableList<Row>, header: String?, infos: List<TopicInfo>, tiles: Boolean) {
        // An empty list adds nothing, not even its header.
        if (infos.isEmpty()) return
        header?.let { rows.add(HeaderRow(it)) }
        if (tiles) {
            infos.forEach { rows.add(TopicTile(it)) }
        } else {
            addTopicRows(rows, infos)
        }
    }

    /** Packs the topic tags in rows of at most [MAX_TAGS_PER_ROW] that fit in [maxTopicRowWidth]. */
    private fun addTopicRows(rows: MutableList<Row>, infos: List<TopicInfo>) {
        var current = ArrayList<TopicInfo>()
        var width = 0f
        for (info in infos) {
            // Flags are rewritten on every rebuild, so they follow the selection map.
            info.isSelected = selected.containsKey(info.remoteid)
            val tagWidth = tagPaint.measureText(info.title.orEmpty()) + tagPadding
            // Starts a new row when the current one is full or the tag would overflow; the
            // non-empty check keeps a too-wide tag alone on its own row. For example, a width of
            // 300 and tags of 120, 120 and 100 put the third tag on a new row, since 340 > 300.
            if (current.isNotEmpty() && (current.size == MAX_TAGS_PER_ROW || width + tagWidth > maxTopicRowWidth)) {
                rows.add(TopicRow(current))
                current = ArrayList()
                width = 0f
            }
            current.add(info)
            width += tagWidth
        }
        // Flushes the last, partly filled row.
        if (current.isNotEmpty()) rows.add(TopicRow(current))
    }

    companion object {
        /** A topic row has this many tag views. */
        const val MAX_TAGS_PER_ROW = 4
    }
}
