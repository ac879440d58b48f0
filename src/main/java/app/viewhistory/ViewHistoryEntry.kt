package app.viewhistory

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import androidx.recyclerview.widget.DiffUtil
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem

/** One item the user viewed, as stored in the view history table. */
@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
@TypeConverters(ValidItemJsonConverter::class)
data class ViewHistoryEntry(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "time_viewed") val timestamp: Long,
    @ColumnInfo(name = "valid_item") val validItem: ValidItem<FeedItem>,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "publisher_name") val publisherName: String?,
    @ColumnInfo(name = "domain_name") val domainName: String?,
    @ColumnInfo(name = "item_type") val itemType: String,
) {
    companion object {
        /** Entries are the same item by id, with the same content when equal. */
        val diffCallback = object : DiffUtil.ItemCallback<ViewHistoryEntry>() {
            override fun areItemsTheSame(oldItem: ViewHistoryEntry, newItem: ViewHistoryEntry) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ViewHistoryEntry, newItem: ViewHistoryEntry) = oldItem == newItem
        }

        /** The entry for viewing [item] now, or null when the item can't be stored. */
        fun fromFeedItem(item: FeedItem): ViewHistoryEntry? {
            val validItem = item.toValidItem(false) ?: return null
            return ViewHistoryEntry(
                id = validItem.id,
                timestamp = System.currentTimeMillis(),
                validItem = validItem,
                title = ViewHistoryHelper.getItemTitle(validItem),
                publisherName = ViewHistoryHelper.getAuthorOrSourceTitle(validItem),
                domainName = validItem.sourceDomain,
                itemType = validItem.type,
            )
        }
    }
}

/** A row of the view history list. */
typealias ViewHistoryItem = ViewHistoryEntry

/** The row the history list shows as its header, if any. */
class HeaderState {
    var headerItem: ViewHistoryEntry? = null
}
