/*
 * Shows a bottom sheet where the user reorders, removes, hides, unhides and personalizes the
 * sections on their home feed. Both the initial load and later FavoritesChanged bus events go
 * through setSections, which rebuilds the shared items list and refreshes the whole adapter. While
 * a row is dragged, onItemMove mutates items step by step; onDragFinished then derives the old and
 * new favorite indices and sends one moveFavorite request. show() must run before anything that
 * dismisses the sheet, because it is what assigns the dialog. Dismissing the sheet logs whether
 * anything was reordered or removed.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.AlertDialogFragment
import dialogs.SavingImageDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.PopupMenuHelper
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.SectionRequests
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import events.EditionChangedEvent
import resources.R
import touch.ReorderTouchCallback
import app.ui.ImageManager
import util.activityFromView
import util.bindTo
import util.bindToActivity
import app.usage.UsageTracker2
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo

/**
 * Passing onItemRemovedDismissListener switches the sheet into a mode with no drag handles and no
 * personalize buttons, in which the sheet closes itself after a removal.
 */
class FavoritesReorderSheet(
    private val activity: FlipboardActivity,
    private val navMethod: MethodEventData,
    private val onItemRemovedDismissListener: (() -> Unit)? = null,
) {
    /**
     * Inflated without a parent; the same view is the dialog content and the lifetime that bindTo
     * ties the subscriptions to.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countView: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)

    /**
     * Backing list shared by setSections, the adapter and the drag callbacks; an adapter position
     * is always an index into this list.
     */
    private val items = mutableListOf<SheetItem>()

    private val adapter = ReorderAdapter()
    /**
     * remoteIds of hidden sections already logged as viewed, so that each one is logged once per
     * sheet even when its row is bound again.
     */
    private val hiddenSectionIds = mutableSetOf<String>()
    /**
     * Assigned only in show(); touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    private val hasDismissListener = (onItemRemovedDismissListener != null)
    private val itemTouchHelper: ItemTouchHelper
    /**
     * Set by a finished drag or by any tap on a remove button, even one the user then cancels;
     * reported as success on dismiss.
     */
    private var reordered = false

    init {
        recyclerView.adapter = adapter

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val dragCallback = ReorderTouchCallback(adapter, layoutManager, false)
        // The callback reports drag events back to the adapter through its Listener methods.
        itemTouchHelper = ItemTouchHelper(dragCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Subscription ends with contentView's lifetime; only FavoritesChanged events re-render
        // the list.
        SectionRequests.eventBus.events().bindTo(contentView)
            .observeOnMain()
            .doOnNext { onSectionsEvent(this, it) }
            .subscribe(EditionChangedEvent())

        // Initial load runs on IO; on error the trace is only printed and items stays empty, so
        // the sheet shows no rows.
        SectionRequests.favoritesAndOptOuts()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : EditionChangedEvent<FavoritesAndOptOuts>() {
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                    setSections(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
                }
            })
    }

    private fun onSectionsEvent(sheet: FavoritesReorderSheet, event: SectionRequests.Event) {
        if (event is SectionRequests.Event.FavoritesChanged) {
            sheet.setSections(event.favoritesAndOptOuts.favorites, event.favoritesAndOptOuts.optOuts)
        }
    }

    /**
     * di is not used; success is 1 if reordered was set, else 0.
     */
    private fun onDialogDismissed(sheet: FavoritesReorderSheet, di: DialogInterface) {
        val ev = UsageEvent.create(EventAction.edit_home, EventCategory.section)
        ev[CommonEventData.success] = if (sheet.reordered) 1 else 0
        ev[CommonEventData.target_id] = sheet.navMethod
        ev.submit()
    }

    /**
     * Does nothing unless a dismiss listener was supplied; otherwise it needs show() to have run.
     */
    internal fun onItemRemoved() {
        if (hasDismissListener) {
            onItemRemovedDismissListener?.invoke()
            dialog.dismiss()
        }
    }

    /**
     * Layout is cover stories first (always marked favorite), then favorites, then a header and
     * the opt-outs only when there are any. Example: favorites [A, B] and optOuts [C] give [cover,
     * A, B, header, C], five rows.
     */
    internal fun setSections(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        items.add(SheetItem.SectionItem(FlipboardManager.instance.user.coverStories, true))
        items.addAll(favorites.map { SheetItem.SectionItem(it, true) })
        if (optOuts.isNotEmpty()) {
            items.add(SheetItem.HeaderItem(R.string.favorites_header))
            items.addAll(optOuts.map { SheetItem.SectionItem(it, false) })
        }
        // Full refresh rather than item moves, since every row may change.
        adapter.notifyDataSetChanged()

        val format = activity.getString(R.string.favorites_count_format)
        // Counts only the favorites argument minus dynamic feeds; with A dynamic and B not, the
        // count is 1 against the configured maximum.
        countView.text = StringFormatter.format(format, favorites.count { it.meta.dynamicFeed.not() }, AppConfig.instance.maxFavoritesCount)
    }

    fun show() {
        // Each call builds a new dialog and replaces the reference held in dialog.
        val modal = BottomSheetDialog(activity)
        modal.setContentView(contentView)
        modal.setOnDismissListener { onDialogDismissed(this, it) }
        dialog = modal
        modal.show()
        val ev = UsageEvent.create(EventAction.enter, EventCategory.general)
        ev[CommonEventData.type] = EventDataType.dynamic_home_feed_sheet
        ev.submit()
    }

    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderTouchCallback.Listener {
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * 1 is the header, 2 a favorite section and 3 a hidden section; types 2 and 3 share a
         * holder class.
         */
        override fun getItemViewType(position: Int): Int {
            return when (items[position]) {
                is SheetItem.HeaderItem -> 1
                is SheetItem.SectionItem -> if ((items[position] as SheetItem.SectionItem).favorite) 2 else 3
            }
        }

        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Uses the flag set in bind, so a header or a non-reorderable row can't be dragged.
            return if (viewHolder is SectionViewHolder) viewHolder.reorderable else false
        }

        /**
         * By now onItemMove has already put items in the dropped order. Example: [cover, A, B, C]
         * with A dragged from 1 to 3 is now [cover, B, C, A]; undoing the move gives [cover, A, B,
         * C], so the filtered old list [A, B, C] gives index 0, the new list [B, C, A] gives 2,
         * and moveFavorite(0, 2) is sent.
         */
        override fun onDragFinished(fromPosition: Int, fromViewHolder: RecyclerView.ViewHolder?, toPosition: Int, toViewHolder: RecyclerView.ViewHolder?) {
            val dialog = SavingImageDialog()
            dialog.apply { setMessageRes(R.string.reordering); show(this@FavoritesReorderSheet.activity, "reordering") }
            reordered = true
            // Cover stories and dynamic feeds are not part of the user's ordered favorites
            val userFavorites = items.filterIsInstance<SheetItem.SectionItem>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStories }
            // Read at toPosition because the dragged row already sits there.
            val draggedItem = items[toPosition]
            // Moves the item back on a copy to rebuild the pre-drag order without touching items.
            val previousFavorites = items.toMutableList().apply { add(fromPosition, removeAt(toPosition)) }
                .filterIsInstance<SheetItem.SectionItem>()
                .filterNot { it.section.meta.dynamicFeed || it.section.isCoverStories }
            // The saving dialog is closed in doFinally on success, error or disposal, and the
            // request ends with the activity.
            SectionRequests.moveFavorite(
                previousFavorites.indexOf(draggedItem),
                userFavorites.indexOf(draggedItem)
            )
                .subscribeOnIo()
                .observeOnMain()
                .doFinally { dismissDialog(dialog) }
                .bindToActivity(activity)
                .subscribe(ReorderSubscriber(this@FavoritesReorderSheet))
        }

        private fun dismissDialog(dialog: SavingImageDialog) {
            dialog.dismiss()
        }

        /**
         * Called for each target the dragged row passes over, so items stays in step with the
         * order on screen.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.bindingAdapterPosition
            val toPosition = targetViewHolder.bindingAdapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Selection needs no handling here.
         */
        override fun onItemSelected(position: Int) {
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                // Any type other than 1 gets a section row.
                1 -> HeaderViewHolder(parent)
                else -> SectionViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // A holder whose type doesn't match its item is left unbound.
            if (holder is SectionViewHolder && item is SheetItem.SectionItem) {
                holder.bind(item.section, item.favorite)
            } else if (holder is HeaderViewHolder && item is SheetItem.HeaderItem) {
                holder.titleView.setText(item.titleRes)
            }
        }

        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SectionRowView(parent.context)) {
            private val sectionRow: SectionRowView = itemView as SectionRowView
            var reorderable = false

            init {
                // Every section row has the fixed height of the device_min_x dimension.
                itemView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.context.resources.getDimensionPixelOffset(R.dimen.device_min_x)
                )
                // Replaced in bind before the row can be dragged.
                reorderable = true
            }

            fun bind(section: Section, favorite: Boolean) {
                // Logs a hidden-section view the first time its remoteId is bound.
                if (!favorite && !hiddenSectionIds.contains(section.remoteId)) {
                    hiddenSectionIds.add(section.remoteId)
                    val ev = UsageTracker2.create(EventCategory.general, EventAction.display_item, section)
                    ev[CommonEventData.type] = EventDataType.dynamic_home_feed_hidden_section_viewed
                    ev.submit()
                }

                // Only favorites that are neither cover stories nor dynamic feeds can be dragged,
                // and only without a dismiss listener. Otherwise the handle is GONE in
                // dismiss-listener mode, and INVISIBLE elsewhere so that it still takes up space.
                reorderable = !section.isCoverStories && !section.meta.dynamicFeed && favorite && !hasDismissListener
                // Cover stories can't be removed, so the row has no remove button.
                sectionRow.removeButton.visibility = if (!section.isCoverStories) View.VISIBLE else View.GONE
                sectionRow.reorderHandleView.visibility = when {
                    reorderable -> View.VISIBLE
                    hasDismissListener -> View.GONE
                    else -> View.INVISIBLE
                }
                val showPersonalize = section.isPersonalizable && !section.isBoardWithoutRootTopic && !hasDismissListener
                sectionRow.titleIconView.visibility = if (showPersonalize) View.VISIBLE else View.GONE
                sectionRow.personalizeButton.visibility = if (showPersonalize) View.VISIBLE else View.GONE
                // A favorite gets a remove icon; a hidden section gets an up arrow that unhides
                // it.
                if (favorite) {
                    sectionRow.removeButton.setImageResource(R.drawable.ic_remove)
                } else {
                    sectionRow.removeButton.setImageResource(R.drawable.sheet_arrowhead_up)
                }
                // The dynamic today feed is titled by its authorName.
                sectionRow.titleTextView.text = if (section.isDynamicTodayFeed) section.authorName else section.displayTitle

                val image = section.getTocItem()?.availableImage
                // Without an image from the section, the configured default magazine image is
                // loaded.
                if (image != null) {
                    ImageManager.create(activity).load(image).fit().into(sectionRow.itemImageView)
                } else {
                    ImageManager.create(activity)
                        .loadUrl(AppConfig.instance.defaultMagazineImageURLString)
                        .fit()
                        .into(sectionRow.itemImageView)
                }

                // Listeners are set again on every bind because holders are recycled and must
                // capture the current section and favorite flag.
                sectionRow.personalizeButton.setOnClickListener { view ->
                    onPersonalizeClicked(sheet = this@FavoritesReorderSheet, section = section, view = view)
                }
                sectionRow.removeButton.setOnClickListener { v ->
                    onRemoveClicked(sheet = this@FavoritesReorderSheet, favorite = favorite, section = section, holder = this, view = v)
                }
                sectionRow.reorderHandleView.setOnTouchListener { view, event ->
                    onReorderTouch(sheet = this@FavoritesReorderSheet, holder = this, view = view, event = event)
                }
            }

            private fun onPersonalizeClicked(sheet: FavoritesReorderSheet, section: Section, view: View) {
                // Closes the sheet before opening the customize screen; requires show() to have
                // run.
                sheet.dialog.dismiss()
                BoardCustomizePresenter.show(sheet.activity, section, MethodEventData.personalize, "edit_home")
            }

            /**
             * Favorites that are dynamic feeds offer hide forever, boards with a root topic offer
             * remove or delete, and other favorites go straight to the remove confirmation. A
             * hidden dynamic feed is unhidden at once; any other hidden section only sets
             * reordered.
             */
            private fun onRemoveClicked(sheet: FavoritesReorderSheet, favorite: Boolean, section: Section, holder: SectionViewHolder, view: View) {
                sheet.reordered = true
                if (favorite) {
                    if (section.meta.dynamicFeed) {
                        val ev = UsageTracker2.create(EventCategory.general, EventAction.enter, section)
                        ev[CommonEventData.type] = EventDataType.dynamic_home_feed_hide_forever_alert
                        ev.submit()
                        val popup = PopupMenuHelper(sheet.activity, view)
                        popup.addItemWithId(R.string.hide_forever) {
                            sheet.activity.loadingIndicator.show()
                            // The subscriber ignores the result; the sheet itself re-renders only
                            // through onSectionsEvent or setSections.
                            SectionRequests.hideSection(section)
                                .observeOnMain()
                                .bindTo(sheet.contentView)
                                .doFinally { sheet.activity.dismissLoadingIndicator() }
                                .subscribe(EditionChangedEvent())
                            // Logged when the menu item is tapped, before the hide request
                            // completes.
                            val confirmEvent = UsageTracker2.create(EventCategory.general, EventAction.tap_action, section)
                            confirmEvent[CommonEventData.type] = EventDataType.dynamic_home_feed_hide_forever_confirm
                            confirmEvent.submit()
                        }
                        popup.show()
                    } else if (section.isBoard && !section.isBoardWithoutRootTopic) {
                        val popup = PopupMenuHelper(sheet.activity, view)
                        val removeText = sheet.activity.getString(R.string.sheet_remove_from_home)
                        popup.addTextItem(removeText) {
                            holder.showRemoveMenu(section)
                        }
                        val deleteText = sheet.activity.getString(R.string.sheet_delete_section)
                        popup.addTextItem(deleteText) {
                            // The delete callback rebuilds the list from the returned lists, then
                            // acts as onItemRemoved does.
                            SectionEditor.showDeleteBoardDialog(section, sheet.activity, section.boardId, sheet.navMethod, "edit_home") { newFavoritesList: List<Section>, newOptOutsList: List<Section> ->
                                sheet.setSections(newFavoritesList, newOptOutsList)
                                if (sheet.hasDismissListener) {
                                    sheet.onItemRemovedDismissListener?.invoke()
                                    sheet.dialog.dismiss()
                                }
                            }
                        }
                        popup.show()
                    } else {
                        holder.showRemoveMenu(section)
                    }
                } else if (section.meta.dynamicFeed) {
                    val ev = UsageTracker2.create(EventCategory.general, EventAction.tap_action, section)
                    ev[CommonEventData.type] = EventDataType.dynamic_home_feed_unhide
                    ev.submit()
                    sheet.activity.loadingIndicator.show()
                    SectionRequests.unhideSection(section)
                        .observeOnMain()
                        .bindTo(sheet.contentView)
                        .doFinally { sheet.activity.dismissLoadingIndicator() }
                        .subscribe(EditionChangedEvent())
                }
            }

            // Pressing the handle starts the drag right away
            private fun onReorderTouch(sheet: FavoritesReorderSheet, holder: SectionViewHolder, view: View, event: MotionEvent): Boolean {
                // Starting the drag on ACTION_DOWN skips the long-press that ItemTouchHelper would
                // otherwise wait for.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    sheet.itemTouchHelper.startDrag(holder)
                }
                // Returning false leaves the touch unconsumed.
                return false
            }

            fun showRemoveMenu(section: Section) {
                // Asks for confirmation; the positive button hands the section, this holder and
                // the sheet to RemoveConfirmListener.
                AlertDialogFragment().apply {
                    setMessage(itemView.activityFromView().resources.getString(R.string.sheet_remove_from_home))
                    setPositiveButtonText(R.string.remove_section)
                    setNegativeButtonText(R.string.cancel)
                    setPositiveListener(RemoveConfirmListener(section, this@SectionViewHolder, this@FavoritesReorderSheet))
                }.show(itemView.activityFromView(), "remove_from_home")
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.favorites_header_row, parent, false)
        ) {
            val titleView = itemView as TextView
        }
    }
}
