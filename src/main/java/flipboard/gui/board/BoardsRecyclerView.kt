/*
 * Shows a vertical list that mixes group headers and boards, all as TopicInfo entries told apart
 * by runtime type. setBoards replaces the whole list and rebinds every row, and the adapter picks
 * a header or board holder for each position. Board rows keep their TopicInfo in the row view's
 * tag during binding, and the click listener reads it back to pass to onBoardClick. Strings, the
 * group margin and the header color load lazily from resources; the other title colors are
 * resolved once at construction.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.ItemSpacingDecoration
import flipboard.gui.ViewBinders
import flipboard.gui.section.CoverUtils
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import app.resources.BoolResources
import app.resources.ColorRes
import app.resources.IdRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewResourceIds
import util.StringFormatter
import util.ViewUtils

class BoardsRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs)  {
    /**
     * The wrappers defer resource lookup until first access, and the getters below read from them.
     */
    private val followersFormatProp = ViewBinders.lazyString(this, StringRes.followersFormat)
    private val withOneAndMoreFormatProp = ViewBinders.lazyString(this, StringRes.withOneAndMoreFormat)
    private val withTwoAndMoreFormatProp = ViewBinders.lazyString(this, StringRes.withTwoAndMoreFormat)
    private val marginBetweenGroupsProp = ViewBinders.lazyDimensionPixelSize(this, ViewResourceIds.marginBetweenGroups)
    private val defaultHeaderColorProp = ViewBinders.lazyColor(this, ColorRes.defaultHeaderColor)
    private val defaultHeaderColor: Int
        get() = defaultHeaderColorProp.value
    private val followersFormat: String
        get() = followersFormatProp.value
    private val withOneAndMoreFormat: String
        get() = withOneAndMoreFormatProp.value
    private val withTwoAndMoreFormat: String
        get() = withTwoAndMoreFormatProp.value
    private val marginBetweenGroups: Int
        get() = marginBetweenGroupsProp.value

    /**
     * Unlike the lazy values above, these three colors are resolved once, when the view is
     * constructed.
     */
    private val defaultColor = ViewUtils.resolveColor(context, BoolResources.defaultBoardTitleColor)
    private val headerRelatedColor = ViewUtils.resolveColor(context, BoolResources.relatedHeaderColor)
    private val searchRelatedColor = ViewUtils.resolveColor(context, BoolResources.relatedBoardTitleColor)

    private var boards: List<TopicInfo> = emptyList()

    /**
     * Left null, clicks on board rows do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    private val boardsAdapter: BoardsAdapter = BoardsAdapter()

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addItemDecoration(ItemSpacingDecoration(1, resources.getDimensionPixelSize(ViewResourceIds.boardItemSpacing)))
        overScrollMode = OVER_SCROLL_NEVER
        adapter = boardsAdapter
    }

    /**
     * The list is kept by reference and every row is rebound. Changes made to it later are not
     * redrawn until this is called again.
     */
    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        boardsAdapter.notifyDataSetChanged()
    }

    inner class BoardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val viewTypeHeader = 0
        private val viewTypeBoard = 1
        /**
         * HeaderInfo entries use the header layout, and every other TopicInfo uses the board
         * layout.
         */
        override fun getItemViewType(position: Int): Int {
            return if (boards[position] is HeaderInfo) viewTypeHeader else viewTypeBoard
        }

        override fun getItemCount(): Int {
            return boards.size
        }

        /**
         * The holder type already matches the entry, so the HeaderInfo cast holds for any position
         * whose view type was header.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                is BoardViewHolder -> holder.bind(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{
            return if (viewType == viewTypeHeader) HeaderViewHolder(parent) else BoardViewHolder(parent)
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.boardsHeaderItem, parent, false)) {
        private val titleTextView: TextView by ViewBinders.bindView(this, IdRes.boardsHeaderTitle)

        /**
         * The cast assumes the row's layout params are margin params.
         */
        fun bind(headerInfo: HeaderInfo, position: Int) {
            itemView.run {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // A header at position 0 gets no top margin, and any later header, e.g. at
                    // position 4, is set off by marginBetweenGroups.
                    topMargin = if (position > 0) marginBetweenGroups else 0
                }
            }
            titleTextView.run {
                setTextColor(if (headerInfo.isRelatedResult) headerRelatedColor else defaultHeaderColor)
                text = headerInfo.title
            }
        }
    }

    private inner class BoardViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.boardItem, parent, false)) {
        private val titleTextView: TextView by ViewBinders.bindView(this, IdRes.boardTitle)
        private val subtitleTextView: TextView by ViewBinders.bindView(this, IdRes.boardSubtitle)
        init {
            // The tag is set at the end of bind, so it always holds the board shown in this row.
            itemView.setOnClickListener {
                onBoardClick?.invoke(it.tag as TopicInfo)
            }
        }
        fun bind(board: TopicInfo) {
            titleTextView.run {
                // The checks run in order: a related search result takes the related color even
                // before the custom-board check, a custom board resolves its own color resource,
                // and anything else gets the default.
                val color = when {
                    board is SearchResultTopicInfo && board.isRelatedResult -> searchRelatedColor
                    board is CustomBoardInfo -> ViewUtils.resolveColor(this@BoardsRecyclerView.context, board.colorResId)
                    else -> defaultColor
                }
                setTextColor(color)
                text = board.title
            }
            val sections = board.subsections
            // Custom boards show the placeholder summary, or a blank when the manager says to hide
            // it. With no subsections, 0 followers gives null, and 1200 followers formats the
            // count. Two or more subsections name the first two titles, and exactly one names that
            // title.
            val subtitle = when {
                board is CustomBoardInfo -> {
                    if (FlipboardManager.getInstance().shouldHidePlaceholderSummary()) "" else context.getString(StringRes.createPlaceholderSummary)
                }
                sections == null || sections.isEmpty() -> if (board.followers < 1L) null else StringFormatter.format(followersFormat, CoverUtils.formatCount(board.followers))
                sections.size > 1 -> StringFormatter.format(withTwoAndMoreFormat, sections[0].title, sections[1].title)
                else -> StringFormatter.format(withOneAndMoreFormat, sections[0].title)
            }
            ViewUtils.setTextOrGone(subtitleTextView, subtitle)
            itemView.tag = board
        }
    }

    /**
     * Sets the title on the inherited TopicInfo field. The color resource defaults to the default
     * board title color.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = BoolResources.defaultBoardTitleColor): TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * A header row: it carries a title and a flag for the related-results color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false): TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Holds only the related flag, which the board binder checks to choose the title color.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean): TopicInfo()
}
