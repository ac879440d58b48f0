/*
 * Shows a scrollable picker of topics and magazines, either as rows of tag chips in a vertical
 * list or as a grid of image tiles. The view owns one adapter, and once setup runs it also owns a
 * TopicPickerList built around that adapter. Most public methods forward to that list and return
 * null until setup has run. The adapter reads the list's rows, maps each row's type to one of four
 * view holders, and routes chip and tile clicks into the list's selection toggle before telling
 * OnSelectedTopicsChangedListener. Search changes, new search results and tab-mode changes also
 * scroll back to the first row.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo
import app.ui.ImageManager
import app.resources.DrawableResourceIds
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import util.ViewUtils

class TopicPickerCloud(
    context: Context,
    attrs: AttributeSet,
) : RecyclerView(context, attrs) {
    /**
     * Null until setup runs; the forwarding methods and the adapter's item count all go through
     * it, so before setup the adapter reports zero rows.
     */
    var topicPickerList: TopicPickerList? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Kept here instead of being registered with View, so it runs only from dispatchTouchEvent
     * below.
     */
    private var touchListener: View.OnTouchListener? = null
    /**
     * Layout that onCreateViewHolder inflates for chip rows (type 0); setup assigns it together
     * with the list that produces those rows.
     */
    var topicRowLayoutResId: Int = 0
        set
    /**
     * Chooses grid or list layout in setup, and which header top padding onBindViewHolder applies.
     */
    private var tileMode = false
    /**
     * Collects the remoteid of each topic that a chip row binds; this class only adds to it, and a
     * topic shown many times is stored once.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    /**
     * Created with the view and handed to TopicPickerList in setup, so the list and the
     * RecyclerView share one adapter instance.
     */
    private val pickerAdapter: TopicPickerAdapter = TopicPickerAdapter()

    init {
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun refreshPickerList(): Unit? = topicPickerList?.reset()

    /**
     * Must run before the data methods: it builds the list, picks the layout manager and attaches
     * the adapter. Header title resource ids are resolved to strings here, and a null id passes a
     * null title.
     */
    fun setup(
        maxTopicRowWidth: Int,
        maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: Int?,
        selectedMagazineHeaderTitle: Int?,
        tileMode: Boolean,
    ) {
        this.topicRowLayoutResId = topicRowLayoutResId
        topicPickerList =
            TopicPickerList(
                pickerAdapter,
                maxTopicRowWidth,
                topicRowLayoutResId,
                topicTagViewLayoutResId,
                selectedTopicsHeaderTitle?.let { context.getString(it) },
                selectedMagazineHeaderTitle?.let { context.getString(it) },
            )
        this.tileMode = tileMode
        val dimen = context.resources.getDimensionPixelSize(ViewResourceIds.topicTileMinWidth)
        // Three columns only when maxWidth fits three minimum tile widths. For example, with the
        // dimension at 100 px, a maxWidth of 250 gives 2 spans and 300 or more gives 3. Only the
        // grid layout uses this value.
        val spanCount = if (maxWidth < dimen * 3) 2 else 3
        layoutManager =
            if (tileMode) {
                GridLayoutManager(context, spanCount).also {
                    it.spanSizeLookup =
                        object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Looked up through the adapter at layout time, so it follows
                                // whatever rows the list holds then; spanCount is the value
                                // captured in setup.
                                val viewType = adapter?.getItemViewType(position)
                                // tiles take a single span, every other row the full width
                                return if (viewType == 2) 1 else spanCount
                            }
                        }
                }
            } else {
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            }
        // Attached last, after the layout manager and its span lookup exist.
        adapter = pickerAdapter
    }

    fun setTopics(
        topics: List<TopicInfo>,
        magazines: List<TopicInfo>,
    ): Unit? = topicPickerList?.setTopics(topics.filter { !it.title.isNullOrBlank() }, magazines)

    fun setTopicPickerGroup(topicPickerGroup: TopicPickerGroup): Unit? = topicPickerList?.setGroup(topicPickerGroup)

    /**
     * Rebinds every row; before setup the adapter is null and this returns null.
     */
    fun notifyDataChanged(): Unit? = adapter?.notifyDataSetChanged()

    /**
     * The scroll reset follows the list change, so the view starts from the first row of the new
     * content.
     */
    fun clearSearch() {
        topicPickerList?.clearSearch()
        scrollToPosition(0)
    }

    fun enterSearch() {
        topicPickerList?.enterSearch()
        scrollToPosition(0)
    }

    /**
     * Same as clearSearch: it clears the list's search state and scrolls to the top.
     */
    fun exitSearch() = clearSearch()

    fun addTopicGroup(group: TopicGroupSection): Unit? = topicPickerList?.addGroup(group)

    fun refreshSelection(): Unit? = topicPickerList?.refreshSelection()

    fun showSearchResults(
        searchResults: List<TopicInfo>,
        headerTitle: String?,
        magazineHeaderTitle: String?,
    ) {
        topicPickerList?.setSearchResults(searchResults, headerTitle, magazineHeaderTitle)
        scrollToPosition(0)
    }

    fun setMagazines(magazines: List<TopicInfo>): Unit? = topicPickerList?.setMagazines(magazines)

    /**
     * The stored listener sees every event that reaches this view, including events that children
     * go on to consume. Its return value is ignored, so it can observe events but not intercept
     * them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Overrides View's registration: the listener is kept only in touchListener and never passed
     * to super, so View's own touch handling does not call it.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        this.touchListener = onTouchListener
    }

    /**
     * Any mode other than the two handled here leaves the list unchanged but still scrolls to the
     * top.
     */
    fun setTabDisplayMode(mode: TopicPickerList.TabDisplayMode) {
        when (mode) {
            TopicPickerList.TabDisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowing()
            TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollow()
            else -> {}
        }
        scrollToPosition(0)
    }

    inner class TopicPickerAdapter : Adapter<ViewHolder>() {
        /**
         * Shared by every chip in every chip row; the chip's tag holds the TopicInfo set in
         * TopicRowViewHolder.bind. The result of toggleSelection becomes the new selected flag,
         * the listener gets the updated selection map, and then the chip's selected state is set
         * to match.
         */
        private val onItemClick =
            OnClickListener { view ->
                topicPickerList?.let { topicPickerList ->
                    val topicInfo = view.tag as TopicInfo
                    topicInfo.isSelected = topicPickerList.toggleSelection(topicInfo)
                    onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                        selectedTopics = topicPickerList.getSelectedTopics(),
                        topicInfo = topicInfo,
                        selected = topicInfo.isSelected,
                    )
                    view.setSelected(topicInfo.isSelected)
                }
            }
        /**
         * Tile version of the chip handler: it does the same toggle and notification, but shows or
         * hides the tile's checkbox instead of setting a selected state. The checkbox and
         * TopicInfo come from the bound holder, not from a view tag.
         */
        private val onTileClick: (View, TopicInfo) -> Unit =
            { checkbox, info ->
                topicPickerList?.let { topicPickerList ->
                    info.isSelected = topicPickerList.toggleSelection(info)
                    onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                        topicPickerList.getSelectedTopics(),
                        info,
                        info.isSelected,
                    )

                    val visibility = if (info.isSelected) View.VISIBLE else View.GONE
                    checkbox.visibility = visibility
                }
            }

        /**
         * Zero before setup, so nothing is laid out until a list exists.
         */
        override fun getItemCount(): Int = topicPickerList?.rows?.size ?: 0

        // 0: topic row, 1: header, 2: tile, 3: action row
        override fun getItemViewType(position: Int): Int = topicPickerList?.rows?.get(position)?.type ?: 0

        /**
         * Dispatches on row type. Each holder cast relies on onCreateViewHolder having built that
         * holder for the same type, and each row cast relies on the list using the matching row
         * class for that type. Unknown types fall to the tile branch, as in onCreateViewHolder's
         * else.
         */
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
        ) {
            topicPickerList?.let { topicPickerList ->
                when (getItemViewType(position)) {
                    0 -> {
                        holder as TopicRowViewHolder
                        holder.bind((topicPickerList.rows[position] as TopicPickerList.TopicRow))
                    }
                    1 -> {
                        holder as HeaderViewHolder
                        val headerRow = topicPickerList.rows[position] as TopicPickerList.HeaderRow
                        holder.headerRowTextView.text = headerRow.getTitle()

                        // For example, a header at position 0 in tile mode gets
                        // headerTopPaddingTileFirst, and a later header in list mode gets
                        // headerTopPadding. Position 0 in list mode uses the row spacing
                        // dimension.
                        val topPaddingDimen =
                            when {
                                tileMode && position == 0 -> ViewResourceIds.headerTopPaddingTileFirst
                                tileMode -> ViewResourceIds.headerTopPaddingTile
                                position == 0 -> ViewResourceIds.topicPickerSpacing
                                else -> ViewResourceIds.headerTopPadding
                            }
                        // Set on every bind, because a recycled header view keeps the padding from
                        // its previous position.
                        holder.setTopPadding(topPaddingDimen)
                    }
                    3 -> {
                        holder as TopicTextViewHolder
                        holder.bind((topicPickerList.rows[position] as TopicPickerList.TopicActionRow))
                    }
                    else -> {
                        holder as TopicTileViewHolder
                        holder.bind((topicPickerList.rows[position] as TopicPickerList.TopicTile))
                    }
                }
            }
        }

        /**
         * Type 0 uses the layout from setup and the shared chip click handler, and types 1 and 3
         * use fixed layouts. Any other type, including 2, becomes a tile.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder =
            when (viewType) {
                0 -> {
                    val view =
                        LayoutInflater
                            .from(parent.context)
                            .inflate(topicRowLayoutResId, parent, false)
                    TopicRowViewHolder(view, onItemClick)
                }

                1 -> {
                    val view =
                        LayoutInflater
                            .from(parent.context)
                            .inflate(
                                LayoutRes.topicPickerRowHeader,
                                parent,
                                false,
                            )
                    HeaderViewHolder(view)
                }

                3 -> {
                    val view =
                        LayoutInflater
                            .from(parent.context)
                            .inflate(
                                LayoutRes.topicPickerRowAction,
                                parent,
                                false,
                            )
                    TopicTextViewHolder(view)
                }

                else -> {
                    val view =
                        LayoutInflater
                            .from(parent.context)
                            .inflate(
                                LayoutRes.topicPickerRowTile,
                                parent,
                                false,
                            )
                    TopicTileViewHolder(view, onTileClick)
                }
            }
    }

    inner class TopicRowViewHolder(
        itemView: View,
        onClickListener: OnClickListener,
    ) : ViewHolder(itemView) {
        /**
         * Four fixed chip slots, resolved lazily from the inflated row layout; a row with more
         * than four topics shows only the first four.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(
            IdRes.topicTagView1,
            IdRes.topicTagView2,
            IdRes.topicTagView3,
            IdRes.topicTagView4,
        )

        /**
         * Click handling and touch scaling are wired once per holder. bind only changes tag, text
         * and state, so the listeners survive recycling.
         */
        init {
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.setTouchScalingEnabled(true)
            }
        }

        fun bind(topicRow: TopicPickerList.TopicRow) {
            val topics = topicRow.getTopics()
            topicTagViews.forEachIndexed { index, v ->
                if (topics.size > index) {
                    val info = topics[index]
                    // Records the topic as shown at bind time, which happens as rows scroll into
                    // view.
                    shownTopicsSet.add(info.remoteid)
                    // onItemClick reads this tag to know which topic was tapped.
                    v.tag = info
                    v.setTopicText(info.title)
                    v.isSelected = info.isSelected
                    v.visibility = View.VISIBLE
                } else {
                    v.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderViewHolder(
        itemView: View,
    ) : ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(IdRes.headerRowText)

        /**
         * Takes a dimension resource id and changes only the top padding, keeping the other three
         * sides.
         */
        fun setTopPadding(
            dimenRes: Int,
        ) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft,
                resources.getDimensionPixelSize(dimenRes),
                headerRowTextView.paddingRight,
                headerRowTextView.paddingBottom,
            )
        }
    }

    inner class TopicTileViewHolder(
        itemView: View,
        private val onTileClickListener: (View, TopicInfo) -> Unit,
    ) : ViewHolder(itemView) {
        private val thumbnail: ImageView by bindView(IdRes.tileThumbnail)
        private val title: TextView by bindView(IdRes.tileTitle)
        private val byLine: TextView by bindView(IdRes.tileByLine)
        private val checkbox: ImageView by bindView(IdRes.tileCheckbox)
        private val followers: TextView by bindView(IdRes.tileFollowers)

        fun bind(topicTile: TopicPickerList.TopicTile) {
            val info = topicTile.getTopicInfo()
            // Rebound on each bind so the lambda refers to this tile's current TopicInfo after
            // recycling.
            itemView.setOnClickListener { onTileClickListener(checkbox, info) }
            title.text = info.title
            byLine.apply {
                // Left blank rather than hidden when there is no author, unlike the follower count
                // below.
                text =
                    if (info.author?.isNotEmpty() == true) {
                        itemView.context.getString(StringRes.topicByline, info.author)
                    } else {
                        ""
                    }
            }
            // The text is null when followersFormatted is null or empty, and setTextOrHide
            // receives that null.
            ViewUtils.setTextOrHide(
                followers,
                if (info.followersFormatted?.isNotEmpty() == true) {
                    itemView.context.getString(
                        StringRes.followersCount,
                        info.followersFormatted,
                    )
                } else {
                    null
                },
            )
            ImageManager.from(context).load(info.tileImage).into(thumbnail)
            // Checkbox visibility follows the selected flag, the same rule onTileClick applies
            // after a toggle.
            checkbox.visibility = if (info.isSelected) View.VISIBLE else View.GONE
        }
    }

    inner class TopicTextViewHolder(
        itemView: View,
    ) : ViewHolder(itemView) {
        val textView: TextView by bindView(IdRes.actionText)

        /**
         * Any kind other than "topic" is treated as a magazine, both for the label and for the
         * click target.
         */
        fun bind(row: TopicPickerList.TopicActionRow) {
            val context = itemView.context
            val iconDrawable =
                if (row.isEmptyState()) {
                    DrawableResourceIds.emptyStateIcon
                } else {
                    DrawableResourceIds.actionRowIcon
                }

            // The icon goes in the end slot; the relative variant makes it follow the layout
            // direction.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ViewUtils.getDrawable(context, iconDrawable),
                null,
            )
            // The empty state takes priority over kind. After that, a count (when present) picks
            // the counted string for the row's kind, and otherwise a follow prompt is shown. For
            // example, a "magazine" row without a count shows followMagazine.
            textView.text =
                when {
                    row.isEmptyState() -> {
                        context.getString(StringRes.noTopicsFollowed)
                    }
                    row.getKind() == "topic" && row.hasCount() -> {
                        context.getString(StringRes.topicsFollowedCount, row.getCount().toString())
                    }
                    row.getKind() == "topic" -> {
                        context.getString(StringRes.followTopic)
                    }
                    row.getKind() == "magazine" && row.hasCount() -> {
                        context.getString(StringRes.magazinesFollowedCount, row.getCount().toString())
                    }
                    else -> {
                        context.getString(StringRes.followMagazine)
                    }
                }
            // The click depends only on kind, so an empty-state row still calls selectTopic or
            // selectMagazine with its item.
            itemView.setOnClickListener {
                if (row.getKind() == "topic") {
                    topicPickerList?.selectTopic(row.getItem())
                } else {
                    topicPickerList?.selectMagazine(row.getItem())
                }
            }
        }
    }

    /**
     * Called after every chip or tile toggle with the list's full selection map, the toggled topic
     * and its new state.
     */
    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(
            selectedTopics: Map<String, TopicInfo>,
            topicInfo: TopicInfo,
            selected: Boolean,
        )
    }
}
