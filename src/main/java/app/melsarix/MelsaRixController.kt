/*
 * Builds and drives a grid RecyclerView of magazines, boards and section headers, all backed by
 * one items list that the inner adapter reads and that every mutating method edits before
 * notifying the adapter. setData and setMagazines fill that list and set edit mode, which decides
 * dragging, the featured menu option and how cells are bound. While the view is attached, board
 * events from the user's event bus remove or reload board cells, and each removal reports the
 * remaining board count to the optional callback. Drag moves and menu actions reorder the list
 * locally first and then send the new order through the remote API.
 */
package app.melsarix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.activityFromView
import util.bindTo
import touch.ReorderTouchCallback as DragCallback
import flipboard.gui.GridItemView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.PopupMenuHelper
import flipboard.gui.bindView
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.MagazineActions
import flipboard.gui.board.SectionEditor
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.BoardChangedEvent
import flipboard.service.BoardRemovedEvent
import flipboard.service.BoardUpdatedEvent
import flipboard.service.FeedItemHandler
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import events.EditionChangedEvent
import util.format
import util.observeOnMain
import util.subscribeOnIo

/**
 * Controls the display and interactivity of a grid of magazine and board items.
 * */
class MelsaRixController(
    private val magazineRecyclerView: RecyclerView,
    canReorderItems: Boolean,
    private val hasActionMenu: Boolean,
    private val onBoardRemovedListener: ((Int) -> Unit)?
) {

    /**
     * Single adapter instance shared by the RecyclerView, the span lookup and the drag callback,
     * so all of them see the same positions.
     */
    private val adapter = GridAdapter()
    /**
     * Backing list for the adapter; positions in it are adapter positions, so every add, remove or
     * move must be followed by a matching notify call.
     */
    private val items = ArrayList<GridItem>()
    private val activity = magazineRecyclerView.activityFromView()

    /**
     * On tablets the grid gets a fixed width from a dimension resource; on phones it takes the
     * full screen width in pixels.
     */
    private val gridWidth = if (FlipboardManager.instance.isTablet()) {
        activity.resources.getDimensionPixelSize(R.dimen.tablet_master_size)
    } else {
        activity.resources.displayMetrics.widthPixels
    }

    /**
     * Integer division truncates, e.g. a 1080 px grid with a 300 px minimum item width gives 3
     * columns, and the leftover 180 px is spread by the spacing decoration and cells.
     */
    private val columnCount = gridWidth / activity.resources.getDimensionPixelSize(R.dimen.feed_item_min_width)

    private var listener: OnItemActionListener? = null
    /**
     * True only after setData; it gates dragging and the featured option through isOwnMagazineItem
     * and is passed to each cell when bound.
     */
    private var editMode = false
    /**
     * Number of boards shown, set from setData and decremented on board removal; this is the value
     * handed to onBoardRemovedListener.
     */
    private var boardCount = 0

    init {
        val layoutManager = GridLayoutManager(activity, columnCount, 1, false)
        magazineRecyclerView.layoutManager = layoutManager
        magazineRecyclerView.addItemDecoration(
                GridSpacingItemDecoration(
                        magazineRecyclerView.context,
                        columnCount
                )
        )
        magazineRecyclerView.adapter = adapter


        // Header rows (type 0) span every column so each section title sits on its own row;
        // magazine and board cells take one column each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = when (adapter.getItemViewType(position)) {
                0 -> columnCount
                else -> 1
            }
        }

        magazineRecyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made each time the view is attached, and events are
                // handled on the main thread because the handlers mutate items and the adapter.
                User2.eventBus.events()
                        .filter { it is BoardUpdatedEvent }
                        .map { it as BoardUpdatedEvent }
                        .bindTo(magazineRecyclerView)
                        .observeOnMain()
                        .doOnNext { event ->
                            if (event is BoardRemovedEvent) {
                                removeBoardItem(event.section)
                            } else if (event is BoardChangedEvent) {
                                reloadBoard(event.section)
                            }
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View?) {}
        })

        // Drag reordering is wired only when requested; which cells may actually move is decided
        // per item by isItemDraggable.
        if (canReorderItems) {
            val drm = ItemTouchHelper(DragCallback(adapter, layoutManager, true))
            drm.attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Nothing happens when the section or its remote id is null, or when no board cell has that
     * remote id; only the first matching board is removed.
     */
    private fun removeBoardItem(section: Section?) {
        section?.remoteId?.let { id ->
            items.find { item -> item is GridItem.BoardItem && item.boardInfo.remoteid == id }?.let { gridItem ->
                items.remove(gridItem)
                adapter.notifyDataSetChanged()
                // Clamped so the reported count never goes below zero, e.g. a count of 0 stays 0
                // rather than becoming -1.
                boardCount = (boardCount - 1).coerceAtLeast(0)
                onBoardRemovedListener?.let { it(boardCount) }
            }
        }
    }

    /**
     * Fetches fresh board info on the IO scheduler and applies it on the main thread; the empty
     * error handler means a failed request leaves the old cell in place.
     */
    private fun reloadBoard(updatedBoard: Section) {
        FlipboardManager.instance.flapClient.api.getBoardInfo(updatedBoard.boardId)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { updatedResult ->
                    val newBoard = updatedResult.results.first() as TocSection
                    // The cell is matched by remote id and replaced with a new BoardItem built
                    // from the first result, keeping its position in the grid.
                    val gridItem = items.find { item ->
                        item is GridItem.BoardItem && item.boardInfo.remoteid == updatedBoard.remoteId
                    }
                    val index = items.indexOf(gridItem)
                    if (gridItem != null) {
                        items[index] = GridItem.BoardItem(newBoard)
                        adapter.notifyDataSetChanged()
                    }
                }
                .subscribe({ }, { })
    }

    /**
     * Serves as both the RecyclerView adapter and the drag callback listener, so drag moves edit
     * the same items list that binding reads.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallback.Listener {

        override fun getItemCount() = items.size

        /**
         * The view type is the item's type value: 0 for headers, 1 for magazines, 2 for boards.
         */
        override fun getItemViewType(position: Int) = items[position].type

        /**
         * Every non-zero type gets an ItemViewHolder, so magazines and boards share the same card
         * view and differ only in how bindGridItem renders them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == 0) HeaderViewHolder(parent) else ItemViewHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ItemViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bindHeader(items[position] as GridItem.HeaderItem)
            }
        }

        override fun onItemSelected(state: Int) {
            //NOOP
        }

        /**
         * Called repeatedly while a cell is dragged over others, moving it one step at a time in
         * the backing list.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedIndex = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition

            // Remove-then-insert keeps indices consistent, e.g. moving from 2 to 5: removeAt(2)
            // shifts items 3 to 5 down by one, and add(5, …) lands the dragged item at final index
            // 5, matching notifyItemMoved(2, 5).
            items.add(toPosition, items.removeAt(draggedIndex))
            notifyItemMoved(draggedIndex, toPosition)
        }

        /**
         * After a drop, the server is told to place the moved magazine after the magazine now
         * directly above it in the grid.
         */
        override fun onDragFinished(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder?, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder?) {
            val profileGroupId = (items[toPosition] as GridItem.MagazineItem).magazine.magazineTarget

            // A null anchor is sent when the magazine is dropped at position 0, meaning it goes
            // first.
            val aboveItem: String? = if (toPosition == 0) {
                null
            } else {
                (items[toPosition - 1] as GridItem.MagazineItem).magazine.magazineTarget
            }

            FlipboardManager.instance.flapClient.api.moveMagazineAfterMagazine(profileGroupId, aboveItem)
                    .subscribeOnIo()
                    .subscribe(EditionChangedEvent())
        }

        /**
         * Only the signed-in user's own magazines can be dragged, and only in edit mode.
         */
        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder) = isOwnMagazineItem(items[viewHolder.adapterPosition])

        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(GridItemView(parent.context)) {

            private val itemCardView = itemView as GridItemView
            private val actionMenu: View by bindView(R.id.grid_item_options_icon)
            private lateinit var melsaRixItem: GridItem
            private var position = 0

            // Both listeners read melsaRixItem when clicked, so they always act on the item most
            // recently bound to this recycled holder.
            init {
                itemCardView.setOnClickListener { notifyItemSelected(melsaRixItem) }
                // The menu uses adapterPosition at click time rather than the stored bind
                // position, so it stays correct after drags have moved the cell.
                actionMenu.setOnClickListener { showItemMenu(melsaRixItem, adapterPosition, actionMenu) }
            }

            fun bind(melsaRixItem: GridItem, position: Int) {
                this.melsaRixItem = melsaRixItem
                this.position = position
                // Colors cycle by position, e.g. with 5 colors the cell at position 7 gets color
                // index 2.
                val color = ItemMenuHelper.colors()[position % ItemMenuHelper.colors().size]
                itemCardView.bindGridItem(melsaRixItem, editMode, hasActionMenu, color)
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_section_header, parent, false)) {
            private val headerTextView: TextView by bindView(R.id.headertext)

            fun bindHeader(headerRow: GridItem.HeaderItem) {
                headerTextView.text = headerRow.title
            }
        }
    }

    /**
     * True only in edit mode for a magazine whose author id equals the current user's uid.
     */
    private fun isOwnMagazineItem(item: GridItem) = editMode && item is GridItem.MagazineItem &&
            item.magazine.author.userid == FlipboardManager.instance.user.uid

    /**
     * Menu entries are added in order: the featured option first when it applies, then the edit or
     * customize entry, then the shared entries from ItemMenuHelper, and the menu is shown last.
     */
    private fun showItemMenu(item: GridItem, position: Int, view: View) {
        val popupMenu = PopupMenuHelper(activity, view)

        if (item is GridItem.MagazineItem) {
            //add featured menu item if user is the author and the magazine is not already first;
            //featured should be our first menu item when available
            val magazine = item.magazine
            // Offered only for the user's own magazine in edit mode that is not already at index
            // 0.
            if (isOwnMagazineItem(item) && position != 0) {
                popupMenu.addItemWithId(R.string.magazine_featured_menu_item) {
                    // Moves the magazine to the top locally, then sends a null anchor to the
                    // server so it is placed first there too.
                    items.add(0, items.removeAt(position))
                    adapter.notifyItemMoved(position, 0)

                    FlipboardManager.instance.flapClient.api
                            .moveMagazineAfterMagazine(magazine.magazineTarget, null)
                            .subscribeOnIo()
                            .subscribe(EditionChangedEvent())

                }
            }

            // Builds the user's Section for the magazine so the shared menu entries act on the
            // same section object.
            val section = FlipboardManager.instance.user.getMagazineSection(magazine.remoteid, magazine.feedType,
                    magazine.title, magazine.service, magazine.imageURL, false)

            // The section is refreshed and its contributors loaded before the edit entry is added,
            // and only for the magazine's author.
            if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                FeedItemHandler.updateSection(section, false, false)
                section.loadContributors()
                val caption = format(activity.getString(R.string.edit_mag_title_format), magazine.title)
                popupMenu.addTextItem(caption) {
                    MagazineActions.editMagazine(magazine, activity, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }

            ItemMenuHelper.show(popupMenu, activity,
                    section, UsageEvent.MethodEventData.overflow_menu, "profile", false)

        } else if (item is GridItem.BoardItem) {
            val section = item.boardInfo
            // Boards without a boardId get no entries, so the popup is shown empty for them.
            if (section.boardId != null) {
                var tocSection = FlipboardManager.instance.user.getSectionById(section.remoteid)
                // When the user holds no section with this remote id, a new Section is wrapped
                // around the board info and its feed type is forced to board.
                if (tocSection == null) {
                    tocSection = Section(section)
                    tocSection.tocSection.feedType = Section.TYPE_BOARD
                }

                // Boards without a root topic offer the edit-title option; boards with one offer
                // customization instead.
                if (section.rootTopic == null) {
                    val caption = format(activity.getString(R.string.edit_mag_title_format), section.title)
                    popupMenu.addTextItem(caption) {
                        SectionEditor.showSectionOptions(activity, tocSection,
                                UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    popupMenu.addItemWithId(R.string.customize_board_menu_title) {
                        BoardCustomizePresenter.show(activity, tocSection,
                                UsageEvent.MethodEventData.overflow_menu, "profile")
                    }
                }

                ItemMenuHelper.show(popupMenu, activity, tocSection,
                        UsageEvent.MethodEventData.overflow_menu, "profile")
            }
        }

        popupMenu.show()
    }

    /**
     * Nothing is sent when no listener is set, and header items are never forwarded.
     */
    private fun notifyItemSelected(item: GridItem) {
        listener?.let {
            if (item is GridItem.MagazineItem || item is GridItem.BoardItem) {
                it.onActionRequested(item)
            }
        }
    }

    /**
     * Given a remote board or magazine ID, scroll the grid to that particular item.
     */
    fun scrollToRemoteId(remoteId: String) {
        // Scrolls to the first magazine or board whose remote id matches; if nothing matches the
        // grid does not move.
        for ((i, item) in items.withIndex()) {
            if (item is GridItem.MagazineItem && item.magazine.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(i)
                break
            } else if (item is GridItem.BoardItem && item.boardInfo.remoteid == remoteId) {
                magazineRecyclerView.scrollToPosition(i)
                break
            }
        }
    }

    /** Shows the grid's items again. */
    fun refresh() = adapter.notifyDataSetChanged()

    fun scrollToTop() {
        magazineRecyclerView.scrollToPosition(0)
    }

    /**
     * Configure the grid to show only the given list of magazines.
     */
    fun setMagazines(magazinesToDisplay: List<Magazine>?) {
        // Leaving edit mode means no cell can be dragged and no featured option appears.
        editMode = false
        items.clear()

        // A null list leaves the grid empty.
        if (null != magazinesToDisplay) {
            for (magazine in magazinesToDisplay) {
                items.add(GridItem.MagazineItem(magazine))
            }
        }

        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: OnItemActionListener?) {
        this.listener = listener
    }

    /**
     * Configure the grid to show magazines, contributor magazines and boards, separated by
     * header sections.
     */
    fun setData(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>,
                boardList: List<TocSection>) {

        // Entering edit mode lets the user's own magazines be dragged and featured.
        editMode = true
        items.clear()
        for (magazine in magazineList) {
            items.add(GridItem.MagazineItem(magazine))
        }

        if (contributorMagazineList.isNotEmpty()) {
            // A header is added only when something already precedes this section, e.g. with no
            // own magazines the contributor magazines start the grid without a header.
            if (items.size > 0) {
                items.add(
                        GridItem.HeaderItem(
                                FlipboardManager.instance.appContext.getString(R.string.contributor_magazines_title)
                        )
                )
            }
            for (magazine in contributorMagazineList) {
                items.add(GridItem.MagazineItem(magazine))
            }
        }
        if (boardList.isNotEmpty()) {
            // Set only when boards are present; an empty board list leaves the previous count
            // untouched.
            boardCount = boardList.size
            if (items.size > 0) {
                items.add(
                        GridItem.HeaderItem(
                                FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)
                        )
                )
            }
            for (board in boardList) {
                items.add(GridItem.BoardItem(board))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Receives taps on magazine and board cells; header taps are never delivered.
     */
    interface OnItemActionListener {
        fun onActionRequested(item: GridItem)
    }
}
